/*
 * Builds an ffmpeg concat list file from the DASH manifest of a video file. processManifest parses
 * the manifest and walks the periods that overlap a requested time window. For each matching
 * adaptation set (video when isVideo, otherwise audio whose label matches the chosen audio stream)
 * it fetches every representation file locally. It then appends the file and its period duration
 * to the concat list and the shared input set. generateInputFile writes that list and needs at
 * least one entry, so processManifest must run first. A second call to processManifest re-parses
 * the manifest and appends again.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.FileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetAudioStream;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeUtil;
import com.albenex.pss.util.dash.DashManifest;
import com.albenex.pss.util.dash.DashUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Set;

public class WatchGuardVideoFfmpegConcatBuilder {
	
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Shared with the caller; each fetched local path is added to it.
	 */
	private final Set<String> ffmpegCommandInputs;
	private final ExportTask task;
	private final VideoFile videoFile;
	private final boolean isVideo;
	
	private final int videoStreamIndex;
	private final AssetVideoStream videoStream;
	private final AssetAudioStream audioStream;
	private final LinkedList<FfmpegConcatFileEntry> concatFileList = new LinkedList<FfmpegConcatFileEntry>();
	private final ExportVideoFileAccessor accessor;
	private final boolean audioInStreamDir;
	
	private DashManifest.MediaPresentationDescription manifest;
	private String manifestParentName;

	/**
	 * Set by the first period that overlaps the window and never changed afterwards.
	 */
	private Double segmentTimeBeforeClipStarts;


	

	public WatchGuardVideoFfmpegConcatBuilder(Set<String> ffmpegCommandInputs, ExportTask task, ExportVideoFileSpec spec, boolean isVideo) throws IOException {
		this.ffmpegCommandInputs = ffmpegCommandInputs;
		this.task = task;
		this.videoFile = spec.videoFile;
		this.isVideo = isVideo;
		
		videoStreamIndex = spec.videoStreamIndex;
		
		AssetInfo assetInfo = this.videoFile.getParsedAssetInfo();
	
		this.videoStream = assetInfo.getVideoStream(this.videoStreamIndex);
		// The audio stream is read even for video builds; its label is used only when isVideo is
		// false.
		this.audioStream = assetInfo.getAudioStream(spec.audioStreamIndex);
		this.audioInStreamDir = assetInfo.audioInStreamDir;
		this.accessor = task.accessVideo(spec);
	}


	/**
	 * 	Returns the time index (in seconds) of the dash part
	 *  that contains the start of the clip for the video.        
	 *
	 * @return the time before clip starts (or null if this has not yet been computed)
	 */
	public Double getSegmentTimeBeforeClipStarts() {
		return segmentTimeBeforeClipStarts;
	}

	public void processManifest(double startOffset, double duration) throws IOException {
		
		parseManifest();

		// The start is truncated and the end rounded up. For example, start 1.2345 with duration 2
		// gives 1234 ms and 3235 ms.
		long startOffsetMs = (long) (startOffset * 1000);
		long endOffsetMs = (long) Math.ceil((startOffset+duration) * 1000);
		long timePassedMs = 0;
		
		for (DashManifest.Period period : manifest.periods) {
			// timePassedMs still holds this period's start here, so the loop stops at the first
			// period that begins after the window ends.
			if (endOffsetMs < timePassedMs) {
				break;
			}
			// relevant to the case where periods need to be skipped or the caller wants the time before segment they are interested in begins
			long segmentStartMs = timePassedMs;
			
			Duration periodDuration = Duration.parse(period.duration);
			timePassedMs += periodDuration.toMillis();
			// Skips periods that end before the window starts; a period ending exactly at the
			// start is kept. Example with 10 s periods and start 15000: the first period ends at
			// 10000 and is skipped, the second ends at 20000 and is kept, giving
			// segmentTimeBeforeClipStarts 10.0.
			if (startOffsetMs > timePassedMs) {
				continue;
			}

			if (this.segmentTimeBeforeClipStarts == null) {
				this.segmentTimeBeforeClipStarts = segmentStartMs / 1000.0;
			}
			
			for (DashManifest.AdaptationSet adaptionSet : period.adaptationSets) {
			
				//	Assemble
				if (isVideo 
						&& StringUtil.areEqual("video", adaptionSet.contentType)) {
					for (DashManifest.Representation representation : adaptionSet.representations) {
						String dir = getManifestParentName();
						// Paths are the manifest's parent directory joined with the
						// representation's baseURL.
						String path = String.format("%s/%s",  dir, representation.baseURL);
						FileStoreTempAccess access = accessor.accessVideoFileElement(videoFile, path);
						concatFileList.add(new FfmpegConcatFileEntry(access.getLocalPath(), periodDuration));
						ffmpegCommandInputs.add(access.getLocalPath());
					}					
				} else if (!isVideo
						&& StringUtil.areEqual("audio", adaptionSet.contentType)
						&& StringUtil.areEqual(audioStream.label, adaptionSet.label)) {
					for (DashManifest.Representation representation : adaptionSet.representations) {
						// With audio outside the stream directory, dir is empty and the path
						// becomes "/" plus baseURL.
						String dir = this.audioInStreamDir ? getManifestParentName() : "";
						String path = String.format("%s/%s",  dir, representation.baseURL);
						FileStoreTempAccess access = accessor.accessVideoFileElement(videoFile, path);	
						concatFileList.add(new FfmpegConcatFileEntry(access.getLocalPath(), periodDuration));					
						ffmpegCommandInputs.add(access.getLocalPath());
					}
				}	
			}
		}
	}

	/**
	 * Computed once and cached. A manifest with no parent path throws IOException.
	 */
	private String getManifestParentName() throws IOException {
		if (manifestParentName == null) {
			this.manifestParentName = FileStoreNode.parentPath(this.videoStream.manifest);
			if (this.manifestParentName == null) {
				throw new IOException("Manifest file " + this.videoStream.manifest + " is in the root directory unexpectedly");
			}			
		}
		return manifestParentName;
			
	}
	

	
	private void parseManifest() throws IOException {
		// Any failure while reading or parsing is logged and rethrown as IOException.
		try (InputStream is = accessor.readVideoFileElement(videoFile, videoStream.manifest); Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {					
			manifest = DashUtil.parseDashManifest(reader);
		} catch (Exception e) {
			LOG.error(e, "Failed to parse manifest: %s", videoStream.manifest);
			throw new IOException("Failed to parse manifest: " + videoStream.manifest, e);
		} 
	}

	public File generateInputFile() throws IOException {
	
		if (this.concatFileList.isEmpty()) {
			throw new IOException("No inputs were found for export");
		}
		File fileListFile = task.getExportTempFile("files", "txt");
		try (PrintWriter pw = new PrintWriter(fileListFile)) {
			for (FfmpegConcatFileEntry entry : concatFileList) {
				// Each entry becomes a quoted file line followed by a duration line formatted by
				// TimeUtil.
				pw.printf("file '%s'\nduration %s\n", entry.file, TimeUtil.formatDurationAsIso8601(entry.duration));
			}
		}
		
		return fileListFile;
	}

	private static class FfmpegConcatFileEntry {
		String file;
		Duration duration;

		public FfmpegConcatFileEntry(String file, Duration duration) {
			this.file = file;
			this.duration = duration;
		}
		
	}


	public int getConcatFileCount() {
		return concatFileList.size();
	}

}
