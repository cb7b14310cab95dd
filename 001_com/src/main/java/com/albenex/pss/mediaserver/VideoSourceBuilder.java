/*
 * Turns a VideoFile into a playable RandomAccessVideoSource, and records that setup so it can be
 * rebuilt later. The public constructors read the video record once, through a VideoFileAccessor,
 * and fill the builder's fields. A directory-stored video is read as a DASH manifest with its
 * segment directories and an optional vtt track. A single file keeps its own type and may get
 * subtitle segment files. build() then picks a decoder from fileType, adds subtitle or
 * second-channel audio layers, and clips the result. toDto() and fromDto() carry the same fields
 * through PlaybackMetadataDto, so fromDto() rebuilds the builder without touching the video record
 * again.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;
import com.albenex.pss.mediaserver.video.AudioVideoSpliceVideoSource;
import com.albenex.pss.mediaserver.video.BmpFileVideoSource;
import com.albenex.pss.mediaserver.video.ClippedRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ConcatRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.JpegFileVideoSource;
import com.albenex.pss.mediaserver.video.JsonTransformBurninSource;
import com.albenex.pss.mediaserver.video.Mp3FileVideoSource;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.video.PssFileVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleSpliceVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VttFileVideoSource;
import com.albenex.pss.mediaserver.video.dash.BaseDashVideoFileSource;
import com.albenex.pss.mediaserver.video.dash.DashVideoFileSource;
import com.albenex.pss.mediaserver.video.dash.DashZipFileVideoSource;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds resolved file handles rather than open media, so build() can be called after fromDto() and
 * reads media only at that point.
 */
public class VideoSourceBuilder {

    private static final Log LOG = Log.makeLog();
    /**
     * This label marks a single-file video whose second audio channel was requested. build()
     * compares against it to add the audio splice layer.
     */
    private static final String ALT_CHANNEL_LABEL = "vb400alt";

    /**
     * If this stays null, build() returns a NullVideoSource instead of decoding.
     */
    private PssFileType fileType;

    /**
     * The media build() decodes: the file itself for single-file videos, or the DASH manifest for
     * directory-stored ones.
     */
    private FileStoreFile file;

    /**
     * Start of the clip window applied last in build(). The short constructor passes 0.0.
     */
    private final double startOffset;
    /**
     * Clip length. The short constructor uses the video's getDurationInSeconds(), and a
     * NullVideoSource gets the same value.
     */
    private final double duration;
    private final VideoSourceExternalMetadata externalMetadata;

    // for multi-file videos (optional)
    private FileStoreDir dashVideoDir;
    /**
     * Either the manifest's own directory or the asset root, depending on the asset info's
     * audioInStreamDir flag.
     */
    private FileStoreDir dashAudioDir;
    /**
     * Only set when the asset stream has a vtt track. Its name is the manifest name with a "vtt"
     * suffix, looked up in the root directory.
     */
    private FileStoreFile vttFile;

    // optional
    private String targetAudioStreamLabel;

    // either simple burn-in format or dynamic burnin (json is the only type supported right now)
    private String vttJsonFormat;

    // NOTE: if this is set, then vttFile must not be and vice versa (NOT both!)
    private List<SubtitleSpliceInfo> subtitleSpliceInfos;

    // for multi-file videos
    private static class VideoSourceAudioStreamSelector implements BaseDashVideoFileSource.AudioStreamSelector {
        /**
         * Label of the audio stream to play. select() accepts only names equal to it as judged by
         * StringUtil.areEqual.
         */
        private final String targetLabel;

        public VideoSourceAudioStreamSelector(String targetLabel) {
            this.targetLabel = targetLabel;
        }

        @Override
        public boolean select(String name) {
            return StringUtil.areEqual(name, targetLabel);
        }
    }

    /**
     * Lets the caller decide how VideoFile records become file store handles. Only the two video
     * lookups declare FileStoreLockException; the subtitle splice lookups do not.
     */
    public interface VideoFileAccessor {

        FileStoreFile getFileStoreFileForVideo(VideoFile videoFile) throws FileStoreLockException;

        FileStoreDir getFileStoreDirForVideo(VideoFile videoFile) throws FileStoreLockException;

        FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile);

        FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile);
    }

    /**
     * Sends the two video lookups to the Logic methods. The subtitle splice lookups just reuse the
     * video lookups, so both kinds resolve the same way.
     */
    public static VideoFileAccessor unsafeLogicAccess(Logic logic) {
        return new VideoFileAccessor() {
            @Override
            public FileStoreFile getFileStoreFileForVideo(VideoFile videoFile) {
                return logic.getFileStoreFileUnsafe(videoFile);
            }

            @Override
            public FileStoreDir getFileStoreDirForVideo(VideoFile videoFile) {
                return logic.getFileStoreDirUnsafe(videoFile);
            }

            @Override
            public FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile) {
                return getFileStoreFileForVideo(videoFile);
            }

            @Override
            public FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile) {
                return getFileStoreDirForVideo(videoFile);
            }
        };
    }

    /**
     * Thrown only by the public constructors, and only for directory-stored videos whose asset
     * info is missing, unparsable or lacks the requested stream. Plain single-file videos never
     * raise it.
     */
    public static class PlaybackMetadataCreateException extends Exception {

        private static final long serialVersionUID = -2617790496222668176L;

        public enum PlaybackMetadataCreateExceptionReason {
            NO_VIDEO_STREAMS,
            NO_ASSET_INFO,
            ASSET_INFO_BAD_FORMAT,
        }

        /**
         * Lets callers branch on the cause without parsing the message text.
         */
        public PlaybackMetadataCreateExceptionReason reason;

        public PlaybackMetadataCreateException(PlaybackMetadataCreateExceptionReason reason, String message) {
            super(message);
            this.reason = reason;
        }

        public PlaybackMetadataCreateException(PlaybackMetadataCreateExceptionReason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    public VideoSourceBuilder(VideoFile videoFile, VideoFileAccessor fileAccessor, String vttJsonFormat) throws PlaybackMetadataCreateException {
        // Plays the whole video: offset 0.0, its full duration, video and audio stream 0, and no
        // subtitle files.
        this(videoFile, 0.0, videoFile.getDurationInSeconds(), 0, 0, fileAccessor, vttJsonFormat, null);
    }

    /**
     * The order matters for directory videos. Asset info is parsed first, then the video stream is
     * looked up by index, then directories are resolved. A lock failure is only logged, so file
     * stays null and build() later returns a NullVideoSource.
     */
    public VideoSourceBuilder(VideoFile videoFile, double startOffset, double duration, int videoStreamIndex, int audioStreamIndex, VideoFileAccessor fileAccessor, String vttJsonFormat, List<VideoFile> subtitleVideoFiles) throws PlaybackMetadataCreateException {

        this.startOffset = startOffset;
        this.duration = duration;
        this.vttJsonFormat = vttJsonFormat;

        if (videoFile.isStoredAsDirectory()) {
            try {
                // A JsonParseException from here, or from later asset info use in this branch, is
                // caught at the outer try and reported as ASSET_INFO_BAD_FORMAT.
                AssetInfo assetInfo = videoFile.getParsedAssetInfo();

                if (assetInfo == null) {
                    LOG.error("No associated asset info for multifile video %s", videoFile.getName());
                    throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_ASSET_INFO, "No associated asset info for multifile video " + videoFile.getName());
                }

                AssetVideoStream assetStream = assetInfo.getVideoStream(videoStreamIndex);

                if (assetStream == null) {
                    LOG.error("Asset info for %s does not contain a video stream %s", videoFile.getName(), videoStreamIndex);
                    throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_VIDEO_STREAMS, "Asset info for " + videoFile.getName() + " does not contain a video stream " + videoStreamIndex);
                }

                try {
                    FileStoreDir rootDir = fileAccessor.getFileStoreDirForVideo(videoFile);
                    // The manifest path comes from the asset stream and is resolved inside the
                    // video's root directory. The manifest's parent then becomes the video segment
                    // directory.
                    file = rootDir.file(assetStream.manifest);
                    dashVideoDir = file.parent();
                    // When audioInStreamDir is true, audio segments sit beside the video segments.
                    // Otherwise they are read from the root directory.
                    dashAudioDir = assetInfo.audioInStreamDir ? dashVideoDir : rootDir;
                    vttFile = getVttFileForManifest(rootDir, assetStream);
                } catch (FileStoreLockException e) {
                    LOG.error(e, "Failed to lock file %s", videoFile.getName());
                }

                // The size handed to the metadata is the manifest length from asset info, not the
                // size of the whole directory.
                long fileSize = assetStream.manifestLength;
                // Set even if the lock failed above. build() still falls back to NullVideoSource
                // because file is null.
                fileType = PssFileType.WATCHGUARD_EVENT;
                externalMetadata = new VideoSourceExternalMetadata(videoFile.getStartTimeStamp().getTime(), fileSize);

                // Index 0 leaves the label null, so DashVideoFileSource gets no selector. A higher
                // index takes that audio stream's label from the asset info list.
                if (audioStreamIndex > 0) {
                    targetAudioStreamLabel = assetInfo.audioStreams.get(audioStreamIndex).label;
                }
            } catch (JsonParseException e) {
                LOG.error(e, "Failed to parse asset info json for multifile video %s", videoFile.getName());
                throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.ASSET_INFO_BAD_FORMAT, "Failed to parse asset info json for video file " + videoFile.getName(), e);
            }
        } else {
            FileStoreFile fileInfo = null;
            try {
                fileInfo = fileAccessor.getFileStoreFileForVideo(videoFile);
            } catch (FileStoreLockException e) {
                LOG.error(e, "Failed to lock file %s", videoFile.getName());
            }

            // fileType is left null when the file could not be resolved. With both null, build()
            // makes a NullVideoSource.
            if (fileInfo != null) {
                fileType = videoFile.getFileType();
            }

            // Single files have no named audio streams. Any index above 0 selects the marker
            // label, and build() turns that into a second-channel splice.
            if (audioStreamIndex > 0) {
                targetAudioStreamLabel = ALT_CHANNEL_LABEL;
            }

            this.file = fileInfo;
            externalMetadata = new VideoSourceExternalMetadata(videoFile.getStartTimeStamp().getTime(), videoFile.safeGetSize());

            // An empty or null list means no subtitle layer is prepared here.
            if (subtitleVideoFiles != null && !subtitleVideoFiles.isEmpty()) {

                // TODO the two branches in the if below are a bit too duplicated,
                // need to refactor the latter one so it can work with 1 video file
                // and get rid of the first branch

                if (subtitleVideoFiles.stream().noneMatch(VideoFile::isStoredAsDirectory)) {

                    // for non-directory files this is a list of mp4s that may be m4ss or empty subtitle segments
                    // (note that vttFile should be null in this case unless there was an error creating it)
                    subtitleSpliceInfos = subtitleVideoFiles.stream()
                        .map(file -> {
                            // Each entry keeps its own metadata and duration.
                            // createSubtitleSourceForSplicing() uses the durations to line up
                            // concatenated segments, and the list keeps the input order.
                            SubtitleSpliceInfo info = new SubtitleSpliceInfo();
                            info.fileStoreFile = fileAccessor.getFileStoreFileForSubtitleSplice(file);
                            info.externalMetadata = new VideoSourceExternalMetadata(file.getStartTimeStamp().getTime(), file.safeGetSize());
                            info.duration = file.getDurationInSeconds();
                            return info;
                        })
                        .toList();

                } else {

                    // for directory files, expecting a single file with vtt track
                    assert subtitleVideoFiles.size() == 1;

                    // Here videoFile is a derived single file. Its asset info names which video
                    // stream of the source file it came from. The vtt track is taken from that
                    // source stream, not from the derived file.
                    VideoFile sourceVideoFile = subtitleVideoFiles.get(0);
                    AssetInfo derivedAssetInfo = videoFile.getParsedAssetInfo();
                    if (derivedAssetInfo == null) {
                        String message = String.format("Failed to read asset info from derived video file %s", videoFile.getName());
                        LOG.error(message);
                        throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_ASSET_INFO, message);
                    }

                    AssetInfo sourceAssetInfo = sourceVideoFile.getParsedAssetInfo();

                    if (sourceAssetInfo == null) {
                        String message = String.format("Failed to read asset info from source video file %s", sourceVideoFile.getName());
                        LOG.error(message);
                        throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_ASSET_INFO, message);
                    }

                    // The stream index comes from the derived asset info, but the lookup runs
                    // against the source asset info.
                    AssetVideoStream assetStream = sourceAssetInfo.getVideoStream(derivedAssetInfo.sourceVideoStreamIndex);

                    if (assetStream == null) {
                        String message = String.format("Asset info for %s does not contain a video stream %s", sourceVideoFile.getName(), derivedAssetInfo.sourceVideoStreamIndex);
                        LOG.error(message);
                        throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_VIDEO_STREAMS, message);
                    }

                    // The directory is resolved through the splice lookup, which declares no lock
                    // exception, so no catch is needed here.
                    FileStoreDir rootDir = fileAccessor.getFileStoreDirForSubtitleSplice(sourceVideoFile);
                    vttFile = getVttFileForManifest(rootDir, assetStream);
                }
            }
        }
    }

    /**
     * Used only by fromDto(). It copies already-resolved values without the checks the public
     * constructors make, so null handles simply lead build() to a NullVideoSource.
     */
    private VideoSourceBuilder(
        FileStoreFile file,
        VideoSourceExternalMetadata externalMetadata,
        PssFileType fileType,
        double startOffset,
        double duration,
        FileStoreDir videoDir,
        FileStoreDir audioDir,
        FileStoreFile vttFile,
        String targetAudioStreamLabel,
        String vttJsonFormat,
        List<SubtitleSpliceInfo> subtitleSpliceInfos)
    {
        this.file = file;
        this.externalMetadata = externalMetadata;
        this.fileType = fileType;
        this.startOffset = startOffset;
        this.duration = duration;
        this.dashVideoDir = videoDir;
        this.dashAudioDir = audioDir;
        this.vttFile = vttFile;
        this.targetAudioStreamLabel = targetAudioStreamLabel;
        this.vttJsonFormat = vttJsonFormat;
        this.subtitleSpliceInfos = subtitleSpliceInfos;
    }


    /**
     * Each call reads media again and builds a new chain. Layers go on in a fixed order: decoder,
     * then subtitles, then alternate audio, then clipping.
     */
    public RandomAccessVideoSource build() throws FileStoreUnavailableException {

        // Covers failed lookups as well as DTOs whose references were null. The placeholder still
        // reports the expected duration.
        if (file == null || fileType == null) {
            return new NullVideoSource(duration);
        }

        RandomAccessVideoSource source = createUnclippedVideoSource();

        // The vtt burn-in path needs a vtt file that exists and a non-null vttJsonFormat.
        // Otherwise the subtitle splice files are tried. The two paths never combine.
        if (vttFile != null && vttFile.exists() && vttJsonFormat != null) {

            RandomAccessVideoSource subtitleSource = new VttFileVideoSource(vttFile.readMedia(), externalMetadata, SubtitleStreamPurpose.SIMPLE_BURN_IN);

            // TODO this should be launched based on dynamic format setting, for now, unconditionally using the only format used for now
            subtitleSource = new JsonTransformBurninSource(subtitleSource, vttJsonFormat, 4); // FIXME this was coded assuming vb4t
            // Wraps the decoded source so subtitle samples from the vtt source are spliced into
            // it.
            source = new SubtitleSpliceVideoSource(source, subtitleSource);

        } else if (subtitleSpliceInfos != null && !subtitleSpliceInfos.isEmpty()) {
            source = new SubtitleSpliceVideoSource(source, createSubtitleSourceForSplicing());
        }

        if (ALT_CHANNEL_LABEL.equals(targetAudioStreamLabel)) {
            // The same source is passed as both inputs. The splice mode then takes its audio from
            // the second audio channel.
            source = new AudioVideoSpliceVideoSource(source, source, AudioVideoSpliceVideoSource.SpliceAudioChannelMode.SECOND_AUDIO_CHANNEL);
        }

        // Clipping comes last, so startOffset and duration cut the full layered source, subtitles
        // and audio alike.
        return ClippedRandomAccessVideoSource.clip(source, startOffset, duration);
    }

    /**
     * Relies on build() checking that subtitleSpliceInfos is non-null and non-empty first. An
     * empty list would otherwise reach the concat with no sources.
     */
    private RandomAccessVideoSource createSubtitleSourceForSplicing() throws FileStoreUnavailableException {

        // assuming caller always has a non-null subtitleSpliceInfos that is not empty

        if (subtitleSpliceInfos.size() == 1) {
            SubtitleSpliceInfo info = subtitleSpliceInfos.get(0);
            return new Mp4FileVideoSource(info.fileStoreFile.readMedia(), info.externalMetadata, null);
        }

        // Sources and the duration list below come from the same list in the same order, so the
        // n-th duration belongs to the n-th source.
        ArrayList<RandomAccessVideoSource> sources = new ArrayList<>();
        for (SubtitleSpliceInfo info : subtitleSpliceInfos) {
            sources.add(new Mp4FileVideoSource(info.fileStoreFile.readMedia(), info.externalMetadata, null));
        }

        return new ConcatRandomAccessVideoSource(sources, subtitleSpliceInfos.stream().map(info -> info.duration).toList());
    }

    private FileStoreFile getVttFileForManifest(FileStoreDir rootDir, AssetVideoStream videoAssetStream) {
        // Returns null when the stream has no vtt track. build() then skips the vtt burn-in path.
        return videoAssetStream.hasVttTrack ? rootDir.file(FileUtil.changeFileSuffix(videoAssetStream.manifest, "vtt")) : null;
    }

    /**
     * Called only from build() after the null check, so fileType is never null in this switch.
     */
    private RandomAccessVideoSource createUnclippedVideoSource() throws FileStoreUnavailableException {
        switch (fileType) {
        case PSS:
            return new PssFileVideoSource(file.readMedia(), externalMetadata);
        case MP4:
            return new Mp4FileVideoSource(file.readMedia(), externalMetadata, null);
        case JPEG:
            return new JpegFileVideoSource(file.readMedia(), externalMetadata, null);
        case BMP:
            return new BmpFileVideoSource(file.readMedia(), externalMetadata, null);
        case MP3:
            return new Mp3FileVideoSource(file.readMedia(), externalMetadata, null);
        case DASHZIP:
            return new DashZipFileVideoSource(file.readMedia(), externalMetadata);
        case WATCHGUARD_EVENT:
            // The manifest is read from file, while segments come from the two directories through
            // the provider. A selector is passed only when an audio label was chosen.
            return new DashVideoFileSource(
                file.readMedia(),
                new DashFileStoreSegmentProvider(dashVideoDir, dashAudioDir),
                externalMetadata,
                targetAudioStreamLabel == null ? null : new VideoSourceAudioStreamSelector(targetAudioStreamLabel)
            );
        default:
            // Any type not listed above plays as an empty source of the requested duration rather
            // than failing.
            LOG.info("Unknown video file type: %s", fileType);
            return new NullVideoSource(duration);
        }
    }

    /**
     * Turns each handle into a reference and copies plain values as they are, so fromDto() can
     * rebuild an equal builder without the VideoFile or its accessor.
     */
    public MediaResourceDto.PlaybackMetadataDto toDto() {
        MediaResourceDto.PlaybackMetadataDto dto = new MediaResourceDto.PlaybackMetadataDto();

        dto.fileType = fileType;
        // file may be null when it failed to resolve. The reference then stays null, and
        // fromDto() keeps it null.
        dto.fileRef = file != null ? file.toRef() : null;
        dto.startOffset = startOffset;
        dto.duration = duration;
        dto.extMeta = externalMetadata;

        // The DASH directories are null for single-file videos, and their references stay null in
        // the DTO.
        dto.videoDirRef = dashVideoDir != null ? dashVideoDir.toRef() : null;
        dto.audioDirRef = dashAudioDir != null ? dashAudioDir.toRef() : null;

        dto.vttFileRef = vttFile != null ? vttFile.toRef() : null;

        dto.vttJsonFormat = vttJsonFormat;

        dto.targetAudioStreamLabel = targetAudioStreamLabel;

        // The splice list goes through SubtitleSpliceInfo's own conversion, which keeps each
        // entry's metadata and duration.
        dto.subtitleSpliceInfos = subtitleSpliceInfos != null ? SubtitleSpliceInfo.toDto(subtitleSpliceInfos) : null;

        return dto;
    }

    /**
     * Each reference is resolved only when present. A missing reference becomes a null handle, and
     * build() treats that as having no media.
     */
    public static VideoSourceBuilder fromDto(FileStoreFileRefResolver refResolver, MediaResourceDto.PlaybackMetadataDto dto) {
        return new VideoSourceBuilder(
            dto.fileRef != null ? refResolver.resolve(dto.fileRef) : null,
            dto.extMeta,
            dto.fileType,
            dto.startOffset,
            dto.duration,
            dto.videoDirRef != null ? refResolver.resolveDir(dto.videoDirRef) : null,
            dto.audioDirRef != null ? refResolver.resolveDir(dto.audioDirRef) : null,
            dto.vttFileRef != null ? refResolver.resolve(dto.vttFileRef) : null,
            dto.targetAudioStreamLabel,
            dto.vttJsonFormat,
            dto.subtitleSpliceInfos != null ? SubtitleSpliceInfo.fromDto(refResolver, dto.subtitleSpliceInfos) : null
        );
    }
}
