/*
 * Builds an MP4 whose index box is written after the media data. It collects per-sample index
 * entries for one video track, one audio track and any number of subtitle tracks while the mdat
 * bytes are streamed out. Callers register track metadata first, then pair each add*IndexEntry
 * call, which records the sample's absolute file offset, with mdat data writes. mdatComplete then
 * sets the duration, the track info and an optional user box. Output is held back until writing
 * starts, and the size and duration estimates follow the samples as they arrive.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.UserBox;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.googlecode.mp4parser.util.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * MP4 Builder variant which allows incremental construction. Designed for use when streaming
 * video from a camera: when only the size of video track data will be known at run-time.<p>
 *
 * Note that this class has a number of side-effects.
 */
public class Mp4IncrementalBuilder extends Mp4Builder {
    /** Minimum size for per-frame metadata buffer */
    private static final int MIN_FRAME_BUFFER_SIZE = 5000;

    /** Value for per-sample overhead within 'moov' */
    public static final int MOOV_PER_SAMPLE_OVERHEAD = 16;

    /** Fixed amount of overhead within 'moov' */
    private static final int MOOV_OVERHEAD = 4096;

    /** Timebase for MP4 container */
    protected int sampleTimebase;

    /** Whether we have started writing MP4 file */
    private boolean startedWriting;

    /** Multiplexor compatibility flags */
    private int compatibilityFlags;

    /** Timestamp for live->prerecorded transition (if any) */
    private long prerecordTransition;

    /** Estimated resulting duration */
    private long estimatedDuration;

    /** Whether reordering of video frames is allowed */
    private boolean allowVideoFrameReordering;

    /** Video parameters */
    private VideoStreamMetadata videoMeta;

    /** Video scale matrix */
    private Matrix videoMatrix;

    /** Video frame index */
    private TrackIndexImpl videoIndex;

    /** Single video frame duration (if fixed-rate) */
    private int videoFrameDuration;

    /** Audio parameters */
    private AudioStreamMetadata audioMeta;

    /** Audio frame index */
    private TrackIndexImpl audioIndex;

    /** Subtitle parameters */
    private SubtitleStreamMetadata[] subtitleMeta;

    /** Subtitle frame indices */
    private TrackIndexImpl[] subtitleIndex;

    public Mp4IncrementalBuilder(FileType fileType, MdatAllocator mdatAllocator, int sampleTimebase,
            boolean allowVideoFrameReordering) {
        // The layout is fixed to MOV_AT_END, so the index gathered during streaming can be written
        // after all media data; sampleTimebase is the unit of every sampleCts passed in later.
        super(fileType, Mp4Layout.MOV_AT_END, mdatAllocator);
        this.sampleTimebase = sampleTimebase;
        this.allowVideoFrameReordering = allowVideoFrameReordering;
    }

    @Override
    public ByteBuffer poll() {
        // Until mdat data or completion has been signalled, poll returns null even if the
        // superclass has something queued.
        return startedWriting ? super.poll() : null;
    }

    /**
     * Get the estimated duration of the MP4 video. This will be updated on every call to
     * {@link #addVideoIndexEntry} or {@link #addAudioIndexEntry}
     * @return duration of the video, in timebase units.
     */
    public long getEstimatedDuration() {
        return estimatedDuration;
    }

    /**
     * Get the estimated final size of the MP4 video. This will be updated on every call to
     * {@link #addVideoIndexEntry}, {@link #addAudioIndexEntry} or {@link #addSubtitleIndexEntry}
     *
     * @return final size of MP4 video when completed, in octets.
     */
    public long getEstimatedSize() {
        // Overhead depends on total number of samples, so update estimate accordingly
        final int nFrames = (videoIndex != null ? videoIndex.frameCount : 0)
                + (audioIndex != null ? audioIndex.frameCount : 0);

        int nSubtitles = 0;
        if (subtitleIndex != null) {
            for (int i = 0; i < subtitleIndex.length; i++) {
                nSubtitles += subtitleIndex[i].frameCount;
            }
        }
        final int nTotal = nFrames + nSubtitles;

        // Example: a file position of 1,000,000 with 100 video, 50 audio and 10 subtitle samples
        // gives 1,000,000 + 160 * 16 + 4096 = 1,006,656 octets.
        return getFilePosition() + nTotal * MOOV_PER_SAMPLE_OVERHEAD + MOOV_OVERHEAD;
    }

    public void setEstimatedDuration(long estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    public void setVideoMeta(VideoStreamMetadata videoMeta, int videoFrameDuration) {
        this.videoMeta = videoMeta;
        this.videoFrameDuration = videoFrameDuration;
        // Each call creates a fresh video index and discards any samples already added, so call it
        // before addVideoIndexEntry. The video index stores sync flags, and reordering follows the
        // constructor flag.
        this.videoIndex = new TrackIndexImpl(sampleTimebase, true, allowVideoFrameReordering);
    }

    public void setVideoMatrix(Matrix matrix) {
        this.videoMatrix = matrix;
    }

    public boolean hasVideoMeta() {
        return videoMeta != null;
    }

    public VideoStreamMetadata getVideoMeta() {
        return videoMeta;
    }

    public void setAudioMeta(AudioStreamMetadata audioMeta) {
        this.audioMeta = audioMeta;
        // The audio index stores no sync flags, so every audio sample reads as a sync point.
        // Reordering is off, so a later sample with an earlier timestamp drops the samples after
        // it.
        this.audioIndex = new TrackIndexImpl(sampleTimebase, false, false);
    }

    public boolean hasAudioMeta() {
        return audioMeta != null;
    }

    public AudioStreamMetadata getAudioMeta() {
        return audioMeta;
    }

    public void setSubtitleMeta(SubtitleStreamMetadata subtitleMeta) {
        // There is one track per purpose. A repeated purpose replaces that track's metadata but
        // keeps its existing index and samples.
        int trackIdx = getSubtitleTrackIndex(subtitleMeta.purpose);
        if (trackIdx == -1) {
            // Add a new subtitle track
            trackIdx = this.subtitleMeta == null ? 0 : this.subtitleMeta.length;
            // Both arrays grow by one slot together, so subtitleMeta[i] and subtitleIndex[i]
            // always describe the same track.
            this.subtitleMeta = this.subtitleMeta == null ? new SubtitleStreamMetadata[trackIdx + 1]
                    : Arrays.copyOf(this.subtitleMeta, trackIdx + 1);
            subtitleIndex = subtitleIndex == null ? new TrackIndexImpl[trackIdx + 1] : Arrays
                    .copyOf(subtitleIndex, trackIdx + 1);
            subtitleIndex[trackIdx] = new TrackIndexImpl(sampleTimebase, false, false);
        } else {
            assert trackIdx >= 0 && trackIdx < this.subtitleMeta.length :
                "Invalid track index " + trackIdx;
        }
        this.subtitleMeta[trackIdx] = subtitleMeta;
    }

    /**
     * Linear search that returns the first track with this purpose, or -1 if none matches or no
     * subtitle metadata has been set.
     */
    private int getSubtitleTrackIndex(SubtitleStreamPurpose purpose) {
        int trackIdx = -1;
        if (subtitleMeta != null) {
            for (int i = 0; i < subtitleMeta.length; i++) {
                if (subtitleMeta[i].purpose == purpose) {
                    trackIdx = i;
                    break;
                }
            }
        }

        return trackIdx;
    }

    public void addVideoIndexEntry(long sampleCts, int dataSize, int offset, int length, boolean syncPoint) {
        // The absolute offset is the mdat position given for a block of dataSize bytes plus the
        // sample's offset inside that block. setVideoMeta must have run first, because it creates
        // videoIndex.
        final long fileOffset = getMdatDataPosition(dataSize) + offset;
        // A video frame ends one frame duration after its timestamp. For example, cts 9000 with a
        // duration of 3000 extends the estimate to 12000. Audio uses the bare timestamp.
        estimatedDuration = Math.max(estimatedDuration, sampleCts + videoFrameDuration);
        videoIndex.addSample(sampleCts, dataSize, fileOffset, length, syncPoint);
    }

    public void addAudioIndexEntry(long sampleCts, int dataSize, int offset, int length) {
        final long fileOffset = getMdatDataPosition(dataSize) + offset;
        estimatedDuration = Math.max(estimatedDuration, sampleCts);
        audioIndex.addSample(sampleCts, dataSize, fileOffset, length, true);
    }

    public void addSubtitleIndexEntry(SubtitleStreamPurpose purpose, long sampleCts, int dataSize, int offset,
            int length) {
        int trackIdx = getSubtitleTrackIndex(purpose);
        // The purpose must have been registered through setSubtitleMeta, otherwise no index exists
        // for it.
        assert trackIdx != -1 : "No metadata for subtitle track " + purpose;
        final long fileOffset = getMdatDataPosition(dataSize) + offset;
        subtitleIndex[trackIdx].addSample(sampleCts, dataSize, fileOffset, length, true);
    }

    @Override
    public void addMdatData(ByteBuffer mdatData) {
        // Marks output as started so that poll starts passing buffered data through.
        startedWriting = true;
        super.addMdatData(mdatData);
    }

    @Override
    public boolean addMdatDataExternal(int bytes) {
        startedWriting = true;
        return super.addMdatDataExternal(bytes);
    }

    public void setPssCompatibilityFlags(int compatibilityFlags) {
        this.compatibilityFlags = compatibilityFlags;
    }

    public void setPrerecordTransition(long prerecordTransition) {
        this.prerecordTransition = prerecordTransition;
    }

    @Override
    public void mdatComplete() throws IOException {
        startedWriting = true;
        super.mdatComplete();
        // The duration is set only after the superclass finishes the mdat, using the running
        // estimate in sampleTimebase units.
        super.setDuration(estimatedDuration, sampleTimebase);

        if (videoMeta != null) {
            setVideoTrackInfo(videoMeta, videoIndex, videoMatrix);
        }
        if (audioMeta != null) {
            setAudioTrackInfo(audioMeta, audioIndex);
        }

        long simpleBurnInTrackId = 0, fullGpsTrackId = 0, jsonBurnInTrackId = 0;
        if (subtitleIndex != null) {
            for (int i = 0; i < subtitleIndex.length; i++) {
                // Subtitle tracks with no samples get no track, so their ID stays 0, which the
                // user box below treats as absent.
                if (subtitleIndex[i].frameCount > 0) {
                    long trackId = addSubtitleTrackInfo(subtitleMeta[i], subtitleIndex[i]);
                    switch (subtitleMeta[i].purpose) {
                    case SIMPLE_BURN_IN:
                        simpleBurnInTrackId = trackId;
                        break;

                    case FULL_GPS:
                        fullGpsTrackId = trackId;
                        break;

                    case JSON_BURN_IN:
                        jsonBurnInTrackId = trackId;
                        break;

                    default:
                        // Nothing to do
                        break;
                    }
                }
            }
        }

        // The user box is only written when at least one value differs from its default.
        if (compatibilityFlags != 0 || simpleBurnInTrackId != 0 || fullGpsTrackId != 0
                || jsonBurnInTrackId != 0
                || prerecordTransition != 0
                || (audioMeta != null && audioMeta.channelMode != AudioStreamChannelMode.NORMAL)) {
            UserBox ub = new UserBox(PssMp4Constants.PSS_COMPATIBILITY_BOX_TYPE);

            // The little-endian layout is 4 bytes of flags followed by two single-byte track IDs.
            // Optionally an 8-byte transition, a JSON track ID byte and a channel mode ordinal
            // byte follow, giving 6 or 16 bytes. Track IDs are truncated to one byte.
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(compatibilityFlags);
            bb.put((byte) simpleBurnInTrackId);
            bb.put((byte) fullGpsTrackId);
            if (prerecordTransition > 0 || jsonBurnInTrackId != 0
                    || (audioMeta != null && audioMeta.channelMode != AudioStreamChannelMode.NORMAL)) {
                // There is some additional data to be inserted, so add it in
                bb.putLong(prerecordTransition);
                bb.put((byte) jsonBurnInTrackId);
                bb.put(audioMeta != null ? (byte) audioMeta.channelMode.ordinal() : (byte) 0);
            }
            // Flipping limits the copied data to the bytes actually written, 6 or 16, not the full
            // 16-byte allocation.
            bb.flip();

            ub.setData(IoUtil.toByteArray(bb));
            addUserBox(ub);
        }
    }

    /**
     * Track index implementation which supports appending samples of indetermined length.
     */
    static class TrackIndexImpl implements TrackIndex {
        /**
         * Timestamps are stored in this timebase and converted to the caller's timebase on every
         * read.
         */
        final int indexTimebase;
        final boolean hasSyncPoints;
        final boolean allowReordering;
        /**
         * Count of valid entries. The arrays are usually longer, and entries past this count are
         * stale or unused.
         */
        int frameCount;
        private boolean[] syncPoints;
        private long[] pts;
        private long[] offsets;
        private int[] lengths;

        TrackIndexImpl(int timebase, boolean hasSyncPoints, boolean allowReordering) {
            this.indexTimebase = timebase;
            this.hasSyncPoints = hasSyncPoints;
            this.allowReordering = allowReordering;
        }

        void addSample(long sampleCts, int dataSize, long offset, int length, boolean syncPoint) {
            // Capacity starts at 5000 and then doubles to 10000, 20000 and so on. All arrays are
            // resized together so that they stay index-aligned.
            if (offsets == null || frameCount == offsets.length) {
                // Allocate or re-allocate storage for per-frame metadata
                final int len = offsets == null ? MIN_FRAME_BUFFER_SIZE : (offsets.length << 1);
                if (hasSyncPoints) {
                    syncPoints = syncPoints == null ? new boolean[len] : Arrays.copyOf(syncPoints, len);
                }
                pts = pts == null ? new long[len] : Arrays.copyOf(pts, len);
                offsets = offsets == null ? new long[len] : Arrays.copyOf(offsets, len);
                lengths = lengths == null ? new int[len] : Arrays.copyOf(lengths, len);
            }

            // Example: with stored pts 0, 3000, 6000, a new sample at 3000 drops 6000 but keeps
            // 3000 (not strictly later), leaving 0, 3000, 3000.
            if (!allowReordering) {
                // Stream does not have frame reordering. Drop any previous samples with later timestamps.
                while (frameCount > 0 && pts[frameCount - 1] > sampleCts) {
                    frameCount--;
                }
            }

            // Write per-frame metadata
            if (hasSyncPoints) {
                // The sync array only exists for indices created with hasSyncPoints, so tracks
                // without it must skip this write.
                syncPoints[frameCount] = syncPoint;
            }
            pts[frameCount] = sampleCts;
            offsets[frameCount] = offset;
            lengths[frameCount] = length;

            ++frameCount;
        }

        @Override
        public int getSampleCount() {
            return frameCount;
        }

        @Override
        public long getSampleDisplayPts(int i, int timebase) {
            // Multiplying before dividing keeps precision. For example, pts 90000 in an index
            // timebase of 90000 read at 1000 gives 1000.
            return (pts[i] * timebase) / indexTimebase;
        }

        /**
         * Decode and display times are identical because no separate decode timestamps are stored.
         */
        public long getSampleDecodePts(int i, int timebase) {
            return getSampleDisplayPts(i, timebase);
        }

        @Override
        public long getSampleOffset(int i) {
            return offsets[i];
        }

        @Override
        public int getSampleLength(int i) {
            return lengths[i];
        }

        @Override
        public boolean getSampleIsSyncPoint(int i) {
            // Tracks without a sync array report every sample as a sync point.
            return syncPoints == null ? true : syncPoints[i];
        }

        @Override
        public long getTotalSampleSize() {
            // Only the first frameCount lengths are summed, so unused capacity and entries dropped
            // by the reordering check are excluded.
            return Arrays.stream(lengths, 0, frameCount).mapToLong(l -> l).sum();
        }
    }
}
