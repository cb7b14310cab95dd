/*
 * Lazily opens file-store locks and temporary local access for one exported video, whether single
 * file, directory, original file or spliced subtitle files. It builds one random-access video
 * source over them for frames and stream metadata. Each lock and temp access opened is appended to
 * closeables and released in close, so an instance must be closed after use. Metadata for each
 * burn-in purpose is read once and cached.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.BurninDecoderFactory;
import com.albenex.pss.mediaserver.BurninMetadataBuilder;
import com.albenex.pss.mediaserver.BurninTextGenerator;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.mediaserver.VideoSourceBuilder.PlaybackMetadataCreateException;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.SynchronousRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.SynchronousRandomAccessVideoSource.MetadataInfo;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportVideoFileAccessor implements AutoCloseable {

	private final ExportTaskHelper helper;
	private final ExportVideoFileSpec spec;
	/**
	 * Keyed by element name only, so an instance serves the elements of a single directory.
	 */
	private final HashMap<String,FileStoreTempAccess> videoFileElementAccessors = new HashMap<>();
	/**
	 * Locks are added before the temp access made from them, and close releases them in this
	 * insertion order.
	 */
	private final List<AutoCloseable> closeables = new ArrayList<>();
	/**
	 * Passed to each synchronous wrapper that getAccess returns.
	 */
	private final int frameReadTimeoutSeconds;
	private FileStoreTempAccess fileAccess;
	private FileStoreTempAccess originalFileAccess;
	/**
	 * Filled by cacheSubtitleFileAccess and read by the source builder's subtitle splice callback.
	 */
	private final Map<VideoFile,FileStoreTempAccess> subtitleFileAccess = new HashMap<>();
	private LockedFileStoreDir multifileDirAccess;
	private LockedFileStoreDir multiFileSubtitleDirAccess;
	/**
	 * Cached metadata for simple and JSON burn-in reads, filled on first use.
	 */
	private MetadataInfo metadata;
	private MetadataInfo jsonMetadata;
	/**
	 * Built once by getAccess and closed in close.
	 */
	private RandomAccessVideoSource src;

	public ExportVideoFileAccessor(ExportTaskHelper helper, ExportVideoFileSpec spec) throws IOException {
		this.helper = helper;
		this.spec = spec;
		this.frameReadTimeoutSeconds = helper.getInitSettings().getFrameReadTimeoutSeconds();
	}

	public double getDuration() {
		// Comes from the spec, not from the stream metadata.
		return spec.duration;
	}

	public String getLocalPath() throws IOException {
		// A directory-stored video has no single local path.
		if (spec.videoFile.isMultiFile()) {
			throw new IOException("Cannot get local path for directory video file");
		}
		// The original file takes priority when present, and opening it is what makes
		// wasConvertedOnIngest return true.
		if (spec.originalFile != null) {
			return accessOriginalFile(spec.originalFile).getLocalPath();
		}
		return accessVideoFile(spec.videoFile).getLocalPath();
	}

	public boolean wasConvertedOnIngest() {
		// True only after accessOriginalFile has opened the original, for example through
		// getLocalPath on a spec with an original file.
		return originalFileAccess != null;
	}
	public boolean hasSubtitleTrack(SubtitleStreamPurpose purpose) throws IOException, InterruptedException {
		if (originalFileAccess != null) {
			// files converted on ingest are not checked for subtitle tracks
			return false;
		}
		// Purposes other than the two burn-in kinds yield null, which makes the method return
		// false.
		MetadataInfo meta = switch (purpose) {
			case SIMPLE_BURN_IN -> {
				yield getMetadata();
			}
			case JSON_BURN_IN -> {
				yield getJsonMetadata();
			}
			default -> {
				yield null;
			}
		};
		return meta != null && meta.getSubtitleMetadata() != null;
	}

	public boolean hasVideo() throws IOException, InterruptedException {
		return getVideoMetadata() != null;
	}
	public boolean hasAudio() throws IOException, InterruptedException {
		return getAudioMetadata() != null;
	}
	public boolean isMono() throws IOException, InterruptedException {
		AudioStreamMetadata asm = getAudioMetadata();
		return 	asm != null && asm.channels == 1;
	}

	public AudioStreamChannelMode getAudioChannelMode() throws IOException, InterruptedException {
		AudioStreamMetadata asm = getAudioMetadata();
		if (asm != null && asm.channelMode != null) {
			return asm.channelMode;
		}
		// Falls back to NORMAL when there is no audio stream or its channel mode is unset.
		return AudioStreamChannelMode.NORMAL;
	}

	public int getAudioSampleRate() throws IOException, InterruptedException {
		AudioStreamMetadata asm = getAudioMetadata();
		// Returns 0 when there is no audio stream; the channel count below does the same.
		return asm == null ? 0 : asm.sampleRate;
	}

	public int getAudioChannelCount() throws IOException, InterruptedException {
		AudioStreamMetadata asm = getAudioMetadata();
		return asm == null ? 0 : asm.channels;
	}

	private MetadataInfo getMetadata() throws IOException, InterruptedException {
		// A null read is not cached, so a later call tries again.
		if (metadata == null) {
			var access = getAccess();
			// getAccess returns null for non-media file names, leaving the metadata null.
			if (access != null) {
				metadata = access.readMetadata(7, null);
			}
		}
		return metadata;
	}

	private MetadataInfo getJsonMetadata() throws IOException, InterruptedException {
		if (jsonMetadata == null) {
			var access = getAccess();
			if (access != null) {
				jsonMetadata = access.readMetadata(16, null);
			}
		}
		return jsonMetadata;
	}

	public VideoStreamMetadata getVideoMetadata() throws IOException, InterruptedException {
		MetadataInfo meta = getMetadata();
		if (meta != null) {
			return meta.getVideoMetadata();
		}
		return null;
	}
	private AudioStreamMetadata getAudioMetadata() throws IOException, InterruptedException {
		MetadataInfo meta = getMetadata();
		if (meta != null) {
			return meta.getAudioMetadata();
		}
		return null;
	}


	private List<VideoFile> findSplicedSubtitleVideoFiles() throws IOException {
		List<VideoFile> files = helper.getLogic().videoLogic().findSpliceSubtitlesForVideo(spec.videoFile);
		// When none of the subtitle files is stored as a directory, each gets its own lock and
		// temp access. Otherwise only the first file is locked, as a directory.
		if (files.stream().noneMatch(VideoFile::isStoredAsDirectory)) {
			for (VideoFile file : files) {
				cacheSubtitleFileAccess(file);
			}
		} else {
			// only a single directory-stored subtitle file is expected here
			assert files.size() == 1;
			cacheLockedSubtitleDir(files.get(0));
		}
		return files;
	}

	public SynchronousRandomAccessVideoSource getAccess() throws IOException {
		// The source is built once; later calls reuse it.
		if (src == null) {
			String filename = spec.videoFile.getName();
			PssFileType fileType = PssFileType.fromFileName(filename);
			// Non-media names leave src null, so this method returns null.
			if (fileType.isMedia()) {
				// The directory lock or file temp access must exist before building, because the
				// callbacks below return those fields and assert they are set.
				if (fileType.isDirectory()) {
					getLockedDir(spec.videoFile);
				} else {
					accessVideoFile(spec.videoFile);
				}
				Logic logic = helper.getLogic();
				try {
					// findSplicedSubtitleVideoFiles runs as an argument before build, so subtitle
					// locks and accesses are cached before the builder can call the splice
					// callbacks.
					this.src = new VideoSourceBuilder(spec.videoFile, spec.startOffset, spec.duration, 0, 0,
							new VideoSourceBuilder.VideoFileAccessor() {
								@Override
								public FileStoreFile getFileStoreFileForVideo(VideoFile videoFile) {
									assert fileAccess != null;
									return fileAccess.getTempLocalFileStoreFile();
								}

								@Override
								public FileStoreDir getFileStoreDirForVideo(VideoFile videoFile) {
									assert multifileDirAccess != null;
									return multifileDirAccess;
								}

								@Override
								public FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile) {
									// Relies on cacheSubtitleFileAccess having stored an entry for
									// this exact video file.
									return subtitleFileAccess.get(videoFile).getTempLocalFileStoreFile();
								}

								@Override
								public FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile) {
									assert multiFileSubtitleDirAccess != null;
									return multiFileSubtitleDirAccess;
								}
							},
							logic.videoLogic().getMetadataOverlayFormatForVideo(spec.videoFile),
							findSplicedSubtitleVideoFiles())
					.build();
				} catch (PlaybackMetadataCreateException e) {
					// A failed build is rethrown as an unchecked Error, not as an IOException.
					throw new Error("Failed to build src for export", e);
				}
			}
		}
		if (src != null) {
			// Each call wraps the same cached source in a new synchronous wrapper with the
			// configured frame read timeout.
			return new SynchronousRandomAccessVideoSource(src, frameReadTimeoutSeconds);
		} else {
			return null;
		}
	}

	private void cacheSubtitleFileAccess(VideoFile vf) throws IOException {
		if (vf.isMultiFile())
			throw new IOException("Cannot get temp access for a multifile video");
		// Repeat calls for the same file reuse the existing access instead of opening another
		// lock.
		if (!subtitleFileAccess.containsKey(vf)) {
			LockedFileStoreFile file = helper.getLogic().getLockedFileStoreFile(vf);
			closeables.add(file);
			FileStoreTempAccess tempAccess = file.getTempAccess();
			subtitleFileAccess.put(vf, tempAccess);
			closeables.add(tempAccess);
		}
	}

	protected FileStoreTempAccess accessVideoFile(VideoFile vf) throws FileStoreUnavailableException, IOException {
		if (vf.isMultiFile()) {
			throw new IOException("Cannot get temp access for a multifile video");
		}
		// Only one file access is cached: after the first call, the cached access is returned
		// whatever file is passed.
		if (fileAccess == null) {
			LockedFileStoreFile file = helper.getLogic().getLockedFileStoreFile(vf);
			closeables.add(file);
			fileAccess = file.getTempAccess();
			closeables.add(fileAccess);
		}
		return fileAccess;
	}

	protected FileStoreTempAccess accessVideoFileElement(VideoFile vf, String element) throws IOException {
		if (!vf.isMultiFile()) {
			throw new IOException("Cannot get temp element access for a singlefile video");
		}
		// multifileDirAccess must already be open, for example through getAccess or
		// readVideoFileElement, because it is used here without a check.
		FileStoreTempAccess tempAccess = videoFileElementAccessors.get(element);
		if (tempAccess == null) {
			LockedFileStoreFile file = multifileDirAccess.file(element);
			tempAccess = file.getTempAccess();
			closeables.add(tempAccess);
			videoFileElementAccessors.put(element, tempAccess);
		}
		return tempAccess;
	}

	protected InputStream readVideoFileElement(VideoFile vf, String element) throws IOException {
		// Opens the directory lock if needed; the caller owns the returned stream and must close
		// it.
		LockedFileStoreDir dir = getLockedDir(vf);
		return dir.file(element).read();
	}

	private LockedFileStoreDir getLockedDir(VideoFile vf) throws IOException {
		assert vf.isMultiFile();
		// Like accessVideoFile, only the first directory is locked and cached.
		if (multifileDirAccess == null) {
			multifileDirAccess = helper.getLogic().getLockedFileStoreDir(vf);
			closeables.add(multifileDirAccess);
		}
		return multifileDirAccess;
	}

	private void cacheLockedSubtitleDir(VideoFile vf) throws FileStoreLockException {
		assert vf.isMultiFile();
		// There is no cache check here, so each call opens a new lock and replaces the field. Both
		// locks stay in closeables.
		multiFileSubtitleDirAccess = helper.getLogic().getLockedFileStoreDir(vf);
		closeables.add(multiFileSubtitleDirAccess);
	}


	protected FileStoreTempAccess accessOriginalFile(OriginalFile of) throws FileStoreUnavailableException, IOException {
		// A missing original file yields null rather than an exception.
		if (of == null) {
			return null;
		}
		if (originalFileAccess == null) {
			LockedFileStoreFile file = helper.getLogic().getLockedFileStoreFile(of);
			closeables.add(file);
			originalFileAccess = file.getTempAccess();
			closeables.add(originalFileAccess);
		}
		return originalFileAccess;
	}

	public BurninTextGenerator createBurninGenerator() throws IOException, InterruptedException {
		// Requires a media video, because meta is used without a null check.
		MetadataInfo meta = getMetadata();
		return new BurninTextGenerator(meta.getMetadata(), null, null, null, new BurninDecoderFactory(), new BurninMetadataBuilder());
	}

	@Override
	public void close() {
		// Registered locks and accesses are released first, then the shared source.
		closeables.forEach(closeable -> IoUtil.close(closeable));
		if (src != null) {
			src.close();
		}
	}
}
