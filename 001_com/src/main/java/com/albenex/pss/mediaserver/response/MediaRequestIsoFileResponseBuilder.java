/*
 * Streams an MP4 whose sample table comes before the media data, so each sample's size and mdat
 * position must be fixed before any frame bytes are written. Video sample sizes are predicted
 * while frames pass through the inner track class as a previewer, and audio sizes are predicted
 * from the duration given up front. writeContentHeader then merges all samples by display time to
 * give them mdat offsets, sizes the mdat, flushes the header and hands control to
 * OutputInterleaver. The interleaver queues encoded frames per track and writes each one, at its
 * predicted size, in strict mdat order, counting frames whose real size differed.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.ShortestValidAudioFile;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.FixedSizeMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.googlecode.mp4parser.util.Matrix;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

public class MediaRequestIsoFileResponseBuilder extends MediaRequestBaseResponseBuilder {
    private static final Log LOG = Log.makeLog();

    // Timebase used when ordering samples for interleaving
    private static final int INTERLEAVE_TIMEBASE = 1000;

    /**
     * Track objects serve as sample tables for Mp4Builder and as the video previewer; their index
     * stays -1 until the interleaver constructor below numbers them, video 0 and audio 1.
     */
    private MyTrackIndex videoTrack = new MyTrackIndex(Codec.H264);
    private MyTrackIndex audioTrack = new MyTrackIndex(Codec.MP3);

    /**
     * start is subtracted from previewed frame times so samples begin near zero; duration feeds
     * getFps and the audio sample predictors.
     */
    private double start;
    private double duration;

    private AudioOutputCodecValues audioCodecValues;
    private byte[] audioCodecBytes;
    private VideoCodecValues videoCodecValues;
    private byte[] videoCodecBytes;

    /**
     * The allocator starts at size 0 and gets the real mdat size in layoutFile, which
     * writeContentHeader runs before the builder's queued output is flushed.
     */
    private FixedSizeMdatAllocator mdatAllocator = new FixedSizeMdatAllocator(0); // Sized later
    private Mp4Builder builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.MOV_AT_START, mdatAllocator);

    /**
     * Created after both tracks exist, since its constructor assigns their index fields.
     */
    private OutputInterleaver interleaver = new OutputInterleaver(CollectionUtil.list(videoTrack, audioTrack));

    /**
     * Told when a video frame arrives larger than its predicted sample size; may stay null.
     */
    private OutputCorruptionListener outputCorruptionListener;

    @Override
    public Codec getAudioCodec() {
        return audioTrack.codec;
    }

    @Override
    public Codec getVideoCodec() {
        return videoTrack.codec;
    }

    @Override
    public VideoFramePreviewer getVideoFramePreviewer() {
        return videoTrack;
    }

    @Override
    public boolean getRequireDurationUpFront() {
        return true;
    }

    @Override
    public AudioResponseAlignMode getAudioEndAlignment() {
        return AudioResponseAlignMode.EXTRA_FRAMES;
    }

    @Override
    public void setDuration(double start, double duration) {
        this.start = start;
        this.duration = duration;
        // The builder never gets a duration below 0.05 seconds, so a zero or negative duration
        // still yields a positive value.
        builder.setDuration(Math.max(duration, 0.05), 1);
    }

    @Override
    public double getFps() {
        // Previewed video samples per second, e.g. 300 samples over 10.0 seconds give 30.0; a
        // duration under 0.01 returns 0.0 instead of dividing by a near-zero value.
        return duration < 0.01 ? 0.0 : videoTrack.getSampleCount() / duration;
    }

    @Override
    public boolean isOutputCorruptionPossible() {
        return true;
    }

    @Override
    public void setOutputCorruptionListener(OutputCorruptionListener listener) {
        this.outputCorruptionListener = listener;
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues codecValues, boolean passthrough) {
        this.videoCodecValues = codecValues;
        // The default predicted video sample size is the H264 maximum sample size, and 1 for any
        // other codec values; passthrough makes receiveFrame use each frame's own size instead.
        videoTrack.setFrameSizeInfo(passthrough, videoCodecValues instanceof VideoCodecValues.H264VideoCodecValues
                ? ((VideoCodecValues.H264VideoCodecValues)videoCodecValues).maxSampleSizeBytes : 1);
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
        // Only the first non-null metadata is kept; duplicate() lets the bytes be copied without
        // moving the caller's buffer position.
        if (encoderMeta != null && videoCodecBytes == null) {
            videoCodecBytes = new byte[encoderMeta.remaining()];
            encoderMeta.duplicate().get(videoCodecBytes);
        }
    }

    @Override
    public void setAudioEncoderMeta(ByteBuffer encoderMeta) {
        // Same first-wins copy as the video metadata.
        if (encoderMeta != null && audioCodecBytes == null) {
            audioCodecBytes = new byte[encoderMeta.remaining()];
            encoderMeta.duplicate().get(audioCodecBytes);
        }
    }

    @Override
    public boolean supportsVideoPassthroughRotation() {
        return true;
    }

    @Override
    public boolean allowVideoPassthrough(final VideoStreamMetadata videoMetadata, final VideoCodecValues vcv) {
        return PassthroughHelper.isH264WithAcceptableBitRateAndCertification(videoMetadata, vcv);
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming, boolean passthrough) {
        this.audioCodecValues = audioCodecValues; // MP4 ignores timing adjustments
    }

    @Override
    protected void writeHttpHeader() {
        raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.RLE_PADDING, null, null, false);
    }

    @Override
    protected void writeContentHeader() throws IOException {
        // Audio is added before video, so when display times tie layoutFile places the audio
        // sample first.
        List<MyTrackIndex> tracks = new ArrayList<>();
        if (audioCodecValues != null) {
            // Audio samples come from prediction over the whole duration, not from previewed
            // frames.
            setupAudioTrackSamples();
            builder.setAudioTrackInfo(new AudioStreamMetadata(audioTrack.codec,
                            audioCodecValues.sampleRate, audioCodecValues.bitsPerSample, audioCodecValues.outputChannels, audioCodecBytes, null),
                    audioTrack);
            tracks.add(audioTrack);
        }
        // Video is included only when the previewer recorded at least one sample.
        if (videoCodecValues != null && videoTrack.getSampleCount() > 0) {
            // When the encoder already applied the transform the final size is stored; otherwise
            // the pre-rotation size is stored with the transform as an MP4 matrix, leaving
            // rotation to the player.
            if (videoCodecValues.transformApplied) {
                builder.setVideoTrackInfo(new VideoStreamMetadata(videoTrack.codec,
                        new Dimension(videoCodecValues.finalWidth, videoCodecValues.finalHeight),
                        videoCodecValues.dar, 0.0, videoCodecBytes), videoTrack, null);
            } else {
                Matrix matrix = videoCodecValues.transform.toMp4Matrix();
                builder.setVideoTrackInfo(new VideoStreamMetadata(videoTrack.codec,
                        new Dimension(videoCodecValues.preRotateWidth, videoCodecValues.preRotateHeight),
                        videoCodecValues.dar, 0.0, videoCodecBytes), videoTrack, matrix);
            }
            tracks.add(videoTrack);
        }

        // Add a dummy audio file if there are no audio or video frames.
        // If there are video frames, we'll skip adding a dummy audio file even if no audio frames exist.
        if (interleaver.isTrackEmpty(audioTrack.index) && videoTrack.getSampleCount() == 0) {
            // isTrackEmpty needs audio input to have ended with nothing queued, so audio whose
            // frames are still arriving does not get the dummy track.
            setupFakeAudioTrack();
            if (!tracks.contains(audioTrack)) {
                tracks.add(audioTrack);
            }
        }

        LOG.info("%s: Starting writing MP4 a:%s/%s v:%s/%s", id,
                audioTrack.getSampleCount(), audioCodecValues != null,
                videoTrack.getSampleCount(), videoCodecValues != null);
        // Order matters: offsets and mdat size are fixed first, then the header bytes go out, then
        // queued frames start to flow in mdat order.
        layoutFile(tracks);
        flushBuilder();
        interleaver.startOutput(tracks);

        if (audioTrack != null) {
            // After this getSampleDisplayPts returns 0 for the track; layoutFile, which needed the
            // times, has already run.
            audioTrack.timestamps = null; // no longer needed
        }
        if (videoTrack != null) {
            videoTrack.timestamps = null; // no longer needed
        }
    }

    /**
     * writeContentHeader adds this track to its track list, so startOutput keeps the frames queued
     * here and writes them.
     */
    private void setupFakeAudioTrack() throws IOException {
        builder.setAudioTrackInfo(ShortestValidAudioFile.META, audioTrack);
        double timestamp = 0;
        int offset = 0;

        // addFrameData drops frames while input is marked finished, which isTrackEmpty required,
        // so input must be reopened before the dummy data is queued.
        interleaver.resumeInput(audioTrack.index); // Reopen input

        // Any predicted audio samples are discarded so the track holds only the dummy frames.
        audioTrack.clearSamples();
        for (int i = 0; i < ShortestValidAudioFile.NUM_FRAMES; ++i) {
            audioTrack.addSample(timestamp, ShortestValidAudioFile.SAMPLE_SIZE);
            // Each frame lasts SAMPLES_PER_FRAME over the dummy sample rate, so frame n starts at
            // n times that step.
            timestamp += (double)ShortestValidAudioFile.SAMPLES_PER_FRAME / ShortestValidAudioFile.META.sampleRate;

            // Frames are consecutive SAMPLE_SIZE slices of the dummy MP3 data, matching the sample
            // sizes just added.
            interleaver.addFrameData(audioTrack.index, ByteBuffer.wrap(ShortestValidAudioFile.MP3_DATA, offset, ShortestValidAudioFile.SAMPLE_SIZE));
            offset += ShortestValidAudioFile.SAMPLE_SIZE;
        }

        // nextSampleTrackIndex is still -1 at this point, so nothing is written until startOutput
        // runs.
        interleaver.inputFinished(audioTrack.index);
    }

    @Override
    protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
        // Not used
    }

    @Override
    public void writeFrame(ByteBuffer frameData, double ts, BurninMetadata burninMetadata, FrameFlags frameFlags) {
        // Frames not meant for display are skipped here just as receiveFrame skips them, keeping
        // queued frames aligned with predicted samples.
        if (frameFlags.isNoDisplay()) return;

        try {
            MyTrackIndex track = frameFlags.isAudio() ? audioTrack : videoTrack;
            // Tracks are null after doCleanup, so later frames are ignored.
            if (track != null) {
                // Before startOutput frames only queue; afterwards a frame for the awaited track
                // is written at once.
                interleaver.addFrameData(track.index, frameData);
            }
        } catch (IOException e) {
            // A write failure from pumpOutput is reported through the raw response instead of
            // propagating.
            raw.writeError(e, false, "Failed to write frame data");
        }

        startOutputIfRequired();
    }

    @Override
    public void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio) {
        MyTrackIndex track = isAudio ? audioTrack : videoTrack;
        if (track != null) {
            // The interleaver queues the listener behind the track's pending frames so it is
            // passed on once those frames are written.
            interleaver.addDataWrittenListener(track.index, dataWrittenListener);
        }
    }

    private void startOutputIfRequired() {
        // The header is requested only while it has not been written and every track has either
        // something queued or finished input.
        if (isBeforeHeaders() && interleaver.allTracksStartedOutput()) {
            writeHeaderIfRequired(null);
        }
    }

    @Override
    public void inputFinished(boolean isAudio, double inputEndTime) {
        try {
            MyTrackIndex track = isAudio ? audioTrack : videoTrack;
            if (track != null) {
                // Ending the awaited track's input lets pumpOutput write its remaining samples
                // with no frame data.
                interleaver.inputFinished(track.index);
            }
        } catch (IOException e) {
            raw.writeError(e, false, "Failed to write data after input finished");
        }

        startOutputIfRequired();
    }

    @Override
    protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) throws IOException {
        // Finishes the mdat in the builder and writes whatever output it has left.
        builder.mdatComplete();
        flushBuilder();
    }

    @Override
    protected void doCleanup() {
        // Errors are logged before the tracks are dropped; null tracks make writeFrame,
        // inputFinished and addDataWrittenListener ignore later calls.
        interleaver.logInterleaverErrors();
        videoTrack = null;
        audioTrack = null;
    }

    private void flushBuilder() throws IOException {
        // Drains each buffer the builder has produced, in order, until poll returns null.
        for(;;) {
            ByteBuffer data = builder.poll();
            if (data == null) break;
            raw.writeBuffer(data);
        }
    }

    private void setupAudioTrackSamples() {
        // Fill in audio samples
        SamplePredictor samplePredictor;
        // Only AAC and MP3 have predictors; for any other codec the audio track gets no samples,
        // and startOutput then treats it as finished.
        switch (audioCodecValues.outputCodec.dbValue()) {
        case Codec.AAC_ID: // AAC
            samplePredictor = new AacSamplePredictor(audioCodecValues, duration);
            break;
        case Codec.MP3_ID: // MP3
            samplePredictor = new Mp3SamplePredictor(audioCodecValues, duration);
            break;
        default:
            LOG.error("Don't know how to generate samples for %s", audioCodecValues.outputCodec);
            return;
        }
        // Each predicted sample has a timestamp and a size and is inserted in display order.
        while (samplePredictor.next()) {
            audioTrack.addSample(samplePredictor.getTimestamp(), samplePredictor.getSampleSize());
        }
    }


    /**
     * Gives every sample an mdat offset by merging the tracks in display order, so bytes
     * interleave by time, and uses the sum of all sizes as the mdat size. E.g. audio at 0 and 26
     * ms and video at 0 and 33 ms: audio0 at 0 (ties go to the earlier list entry), video0 after
     * it, then audio1, then video1.
     */
    private void layoutFile(List<MyTrackIndex> trackList) {
        int numTracks = trackList.size();
        MyTrackIndex[] tracks = trackList.toArray(new MyTrackIndex[numTracks]);

        long mdatOffset = 0;
        boolean[] eof = new boolean[numTracks];
        for(int i = 0 ; i < numTracks ; ++i) {
            // A missing or sample-less track is done from the start and is never chosen.
            eof[i] = tracks[i] == null || tracks[i].getSampleCount() == 0;
        }

        int[] pos = new int[numTracks];
        long[] nextPts = new long[numTracks];

        for(int i = 0 ; i < numTracks ; ++i) {
            if (!eof[i]) {
                // Display times are compared as whole milliseconds.
                nextPts[i] = tracks[i].getSampleDisplayPts(0, INTERLEAVE_TIMEBASE);
            }
        }

        for(;;) {
            int trackIndex = -1;
            long trackNextPts = 0;

            for(int i = 0 ; i < numTracks ; ++i) {
                // Strict less-than keeps ties on the lower index.
                if (!eof[i] && (trackIndex == -1 || nextPts[i] < trackNextPts)) {
                    trackIndex = i;
                    trackNextPts = nextPts[i];
                }
            }
            // -1 means every track has placed all its samples.
            if (trackIndex == -1) break;

            MyTrackIndex track = tracks[trackIndex];
            int currentPos = pos[trackIndex]++;
            // Samples are laid back to back, each starting where the previous one ended.
            track.setSampleOffset(currentPos, mdatOffset);
            mdatOffset += track.getSampleLength(currentPos);

            int newPos = currentPos + 1;
            if (newPos < track.getSampleCount()) {
                nextPts[trackIndex] = track.getSampleDisplayPts(newPos, INTERLEAVE_TIMEBASE);
            } else {
                eof[trackIndex] = true;
            }
        }

        // Size the mdat now that all samples are placed
        mdatAllocator.setMdatSize(mdatOffset);
    }

    /**
     * Growable sample table for one track: sizes and display times kept sorted by time, plus mdat
     * offsets filled in by layoutFile. For video it also predicts sample sizes from the frames
     * shown to the previewer.
     */
    class MyTrackIndex implements Mp4Builder.TrackIndex, MediaRequestResponseBuilder.VideoFramePreviewer {
        Codec codec;
        int index = -1;

        public MyTrackIndex(Codec codec) {
            this.codec = codec;
            // The three parallel arrays share capacity and count; grow() doubles all of them
            // together.
            capacity = 8192;
            timestamps = new double[capacity];
            sampleOffsets = new long[capacity];
            sampleSizes = new int[capacity];
        }

        private boolean passthrough;
        private int capacity;
        private int count;
        private double[] timestamps;
        private long[] sampleOffsets;
        private int[] sampleSizes;
        private int defaultSampleSize;

        public void clearSamples()
        {
            count = 0;
        }

        @Override
        public int getSampleCount() {
            return count;
        }

        @Override
        public long getSampleDisplayPts(int i, int timebase) {
            // Converts seconds to timebase units by rounding, e.g. 0.0335 s at 1000 gives 34;
            // returns 0 once timestamps has been released.
            return timestamps == null ? 0 : Math.round(timestamps[i] * timebase);
        }

        @Override
        public long getSampleOffset(int i) {
            return sampleOffsets[i];
        }

        @Override
        public int getSampleLength(int i) {
            return sampleSizes[i];
        }

        @Override
        public boolean getSampleIsSyncPoint(int i) {
            return i == 0; // assume only first sample is sync.
        }

        @Override
        public long getTotalSampleSize() {
            return Arrays.stream(sampleSizes).mapToLong(s -> s).sum();
        }

        public void addSample(double displayTimestamp, int sampleSize) {
            // Arrays double when full, so there is no fixed sample limit.
            if (count == capacity) {
                grow();
            }

            // Insert while maintaining display order to avoid sorting
            int i = count++;
            // Insertion step: entries with later times shift right one slot, and equal times keep
            // arrival order. E.g. times 0, 0.04, 0.08 plus 0.06 move 0.08 to slot 3 and put 0.06
            // in slot 2. Offsets are not moved because layoutFile sets them only after all samples
            // exist.
            for(; i > 0 && timestamps[i - 1] > displayTimestamp; --i) {
                timestamps[i] = timestamps[i - 1];
                sampleSizes[i] = sampleSizes[i - 1];
            }
            timestamps[i] = displayTimestamp;
            sampleSizes[i] = sampleSize;
        }

        public void setSampleOffset(int i, long mdatOffset)
        {
            sampleOffsets[i] = mdatOffset;
        }

        void setFrameSizeInfo(boolean passthrough, int defaultSampleSize) {
            this.passthrough = passthrough;
            this.defaultSampleSize = defaultSampleSize;
        }

        // frame size tracking
        private static final int TINY_FRAME_SIZE = 50;
        /**
         * A frame is tiny below TINY_FRAME_SIZE; the predicted size is cut only after more than
         * TINY_FRAME_COUNT_REDUCE_SIZE_THRESHOLD tiny frames in a row.
         */
        private static final int TINY_FRAME_COUNT_REDUCE_SIZE_THRESHOLD = 5;
        private int consecutiveTinyFrames, bigOutputFrameCount;

        // VideoFramePreviewer
        @Override
        public int getPreviewFlags() {
            return 0;
        }

        @Override
        public void receiveFrame(double frameDisplayTime, int displaySeqNo, ByteBuffer frame, int flags) {
            if ((flags & NO_DISPLAY) == 0) {
                // The frame's first four bytes are read as an int giving its size, without moving
                // the buffer's position.
                int originalFrameSize = frame.getInt(0);
                int outputFrameSize;
                if (passthrough) {
                    outputFrameSize = originalFrameSize;
                } else {
                    // After a run of tiny video frames, shrink the predicted sample size;
                    // once bigger frames return, double the size of a few of them.
                    outputFrameSize = defaultSampleSize;
                    // The size heuristic applies only to the video track.
                    if (this == videoTrack) {
                        // Pending doubled frames take this branch even when tiny. E.g. with a
                        // default of 1000, tiny frames 6 to 10 of a run get 750; the next larger
                        // frame sets the pending count to min(3, 10 / 4) = 2, so it and the
                        // following frame get 2000.
                        if (bigOutputFrameCount != 0 || originalFrameSize >= TINY_FRAME_SIZE) {
                            if (consecutiveTinyFrames > 0) {
                                bigOutputFrameCount = Math.min(3, consecutiveTinyFrames / 4);
                                consecutiveTinyFrames = 0;
                            }
                            if (bigOutputFrameCount > 0) {
                                outputFrameSize *= 2;
                                --bigOutputFrameCount;
                            }
                        } else {
                            consecutiveTinyFrames++;
                            if (consecutiveTinyFrames > TINY_FRAME_COUNT_REDUCE_SIZE_THRESHOLD) {
                                outputFrameSize = outputFrameSize * 3 / 4;
                            }
                        }
                    }
                }
                // Times are made relative to start and clamped at 0.
                addSample(Math.max(0, frameDisplayTime - start), outputFrameSize);
            }
        }

        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags) {
            // do nothing.
        }

        private void grow() {
            capacity <<= 1;
            timestamps = Arrays.copyOf(timestamps, capacity);
            sampleOffsets = Arrays.copyOf(sampleOffsets, capacity);
            sampleSizes = Arrays.copyOf(sampleSizes, capacity);
        }
    }

    /**
     * Writes real frames in the mdat order fixed by layoutFile. Each track has a queue of frames
     * and listeners; nextSampleTrackIndex names the one track whose next sample starts at the
     * current mdat offset, and output advances only when that track has a frame or its input has
     * ended.
     */
    class OutputInterleaver {
        private int numTracks;
        private MyTrackIndex[] tracks;
        private int[] pos;
        private long[] nextOffset;
        private boolean[] inputEof;
        private boolean[] outputEof;
        /**
         * Holds ByteBuffer frames and DataWrittenListener objects mixed, in arrival order.
         */
        private Queue<Object>[] samples;
        private MediaSampleWriter[] sampleWriter;
        private int[] missingFrameCount;
        private int[] oversizeFrameCount;
        private int[] undersizeFrameCount;
        private int[] discardedFrameCount;
        private int[] maxSampleSize;

        /**
         * -1 while no track is awaited: before startOutput and after output stops.
         */
        private int nextSampleTrackIndex;
        /**
         * Bytes written into the mdat so far, counted from 0 like layoutFile's offsets.
         */
        private long mdatOffset;
        private boolean samplesExhausted;

        @SuppressWarnings("unchecked")
        OutputInterleaver(List<MyTrackIndex> trackList) {
            numTracks = trackList.size();

            tracks = trackList.toArray(new MyTrackIndex[numTracks]);
            pos = new int[numTracks];
            inputEof = new boolean[numTracks];
            outputEof = new boolean[numTracks];
            nextOffset = new long[numTracks];
            samples = new Queue[numTracks];
            missingFrameCount = new int[numTracks];
            oversizeFrameCount = new int[numTracks];
            undersizeFrameCount = new int[numTracks];
            discardedFrameCount = new int[numTracks];
            maxSampleSize = new int[numTracks];
            sampleWriter = new MediaSampleWriter[numTracks];

            for(int i = 0 ; i < numTracks ; ++i) {
                // Tracks are numbered by list position.
                tracks[i].index = i;
                samples[i] = new ArrayDeque<>(512);
            }
            nextSampleTrackIndex = -1;
        }

        boolean allTracksStartedOutput() {
            for(int i = 0 ; i < numTracks ; ++i) {
                // A track is ready when its input has ended or it has at least one queued item,
                // which may be a listener.
                if (!inputEof[i] && samples[i].isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        void startOutput(List<MyTrackIndex> trackList) throws IOException {
            nextSampleTrackIndex = -1;
            for(int i = 0 ; i < numTracks ; ++i) {
                // Tracks left out of the list or without samples are finished at once and their
                // queued frames dropped.
                outputEof[i] = !trackList.contains(tracks[i]) || tracks[i] == null || tracks[i].getSampleCount() == 0;
                if (outputEof[i]) {
                    inputEof[i] = true; // Ensure this is true if we set eof
                    samples[i].clear(); // Free these frames
                }

                if (!outputEof[i]) {
                    nextOffset[i] = tracks[i].getSampleOffset(0);
                    // The track whose first sample sits at offset 0 is the one output starts with.
                    if (nextOffset[i] == 0) {
                        nextSampleTrackIndex = i;
                    }
                    sampleWriter[i] = MediaSampleWriter.getWriter(tracks[i].codec, MediaRequestIsoFileResponseBuilder.this.raw);
                }
            }

            // With no track at offset 0, output is over before it starts.
            if (nextSampleTrackIndex == -1) {
                // everything finished without writing anything
                samplesExhausted = true;
                cleanup();
            } else {
                pumpOutput();
            }
        }

        public List<ByteBuffer> getSampleQueue(int trackIndex) {
            // Returns the track's queued frames without the listeners; null for a negative index
            // or an empty queue.
            if (trackIndex >= 0 && !samples[trackIndex].isEmpty()) {
                List<ByteBuffer> result = new ArrayList<>(samples[trackIndex].size());
                for (Object o : samples[trackIndex]) {
                    if (o instanceof ByteBuffer) {
                        result.add((ByteBuffer)o);
                    }
                }
                return result;
            }
            return null;
        }

        // May throw if writing the output fails.
        public void addFrameData(int trackIndex, ByteBuffer buffer) throws IOException {
            if (trackIndex < 0) return;

            if (inputEof[trackIndex]) {
                // This can happen for audio in a video-only file - discard to avoid memleak.
                ++discardedFrameCount[trackIndex];
                return;
            }

            // Frames queued for other tracks wait until pumpOutput reaches their offset.
            samples[trackIndex].add(buffer);
            if (trackIndex == nextSampleTrackIndex) {
                pumpOutput();
            }
        }

        public void addDataWrittenListener(int trackIndex, DataWrittenListener dataWrittenListener) {
            // Listeners on finished tracks are dropped without being called.
            if (trackIndex < 0 || inputEof[trackIndex]) return;

            if (samples[trackIndex].isEmpty()) {
                // Everything has been written up to this point already, so call the listener ASAP.
                raw.addDataWrittenListener(dataWrittenListener);
            } else {
                samples[trackIndex].add(dataWrittenListener);
            }
        }

        public boolean isTrackEmpty(int trackIndex) {
            return inputEof[trackIndex] && samples[trackIndex].isEmpty();
        }

        // This function can be used to reuse an existing track (e.g. for dummy audio file).
        public void resumeInput(int trackIndex) throws IOException {
            inputEof[trackIndex] = false;
        }

        public void inputFinished(int trackIndex) throws IOException {
            if (trackIndex < 0) return;

            inputEof[trackIndex] = true;
            if (trackIndex == nextSampleTrackIndex) {
                pumpOutput(); // check for end of output
            }
        }

        public void writeTail() throws IOException {
            // Same steps as writeContentTail.
            builder.mdatComplete();
            flushBuilder();
        }

        private void pumpOutput() throws IOException {
            // Write remaining frames until output ends.
            ByteBuffer frame = null;

            // Loops while the awaited track has a frame, or has ended input; then frame is null
            // and the sample is still written at its predicted size, with mdatOffset advancing by
            // that size.
            while ((frame = (ByteBuffer)samples[nextSampleTrackIndex].poll()) != null || inputEof[nextSampleTrackIndex]) {
                int trackIndex = nextSampleTrackIndex;
                // Cleared first so that if no next track is found below, output ends.
                nextSampleTrackIndex = -1;

                MyTrackIndex track = tracks[trackIndex];
                int pos = this.pos[trackIndex]++;
                int sampleSize = track.getSampleLength(pos);

                // Reserves the sample's bytes in the builder's mdat; on failure output stops here
                // with nextSampleTrackIndex left at -1, so later frames only queue.
                if (!builder.addMdatDataExternal(sampleSize)) {
                    LOG.error("%s: ERROR - insufficient space in MDAT for frame", id);
                    return;
                }

                // Record frames that don't match the predicted sample size.
                MediaSampleWriter writer = sampleWriter[trackIndex];
                // Counts feed logInterleaverErrors; only oversized video frames notify the
                // corruption listener, and undersized frames count only when the writer cannot
                // pad.
                if (frame == null) {
                    ++missingFrameCount[trackIndex];
                } else if (frame.remaining() > sampleSize) {
                    ++oversizeFrameCount[trackIndex];
                    if (track == videoTrack && outputCorruptionListener != null) {
                        outputCorruptionListener.outputCorruptionDetected();
                    }
                    maxSampleSize[trackIndex] = Math.max(maxSampleSize[trackIndex], frame.remaining());
                } else if (!writer.canSafelyPad() && frame.remaining() < sampleSize) {
                    ++undersizeFrameCount[trackIndex];
                }
                // The writer gets the predicted size with the frame, which may be null.
                sampleWriter[trackIndex].writeFrame(frame, sampleSize);

                // Listeners queued behind this frame are passed to the raw response now that the
                // frame has been written.
                while (samples[trackIndex].peek() instanceof DataWrittenListener) {
                    DataWrittenListener dataWrittenListener = (DataWrittenListener)samples[trackIndex].poll();
                    raw.addDataWrittenListener(dataWrittenListener);
                }

                mdatOffset += sampleSize;
                // After the track's last predicted sample it is finished and any extra queued
                // frames are freed.
                if (pos + 1 >= track.getSampleCount()) {
                    outputEof[trackIndex] = true;
                    inputEof[trackIndex] = true;
                    samples[trackIndex].clear();
                } else {
                    nextOffset[trackIndex] = track.getSampleOffset(pos + 1);
                }

                // Samples were laid back to back, so the next sample is the one whose offset
                // equals the bytes written so far; e.g. after a 418-byte audio sample at 0, the
                // video sample at 418 is chosen.
                for (int i = 0 ; i < numTracks ; ++i) {
                    if (!outputEof[i] && nextOffset[i] == mdatOffset) {
                        nextSampleTrackIndex = i;
                        break;
                    }
                }

                if (nextSampleTrackIndex == -1) {
                    // All tracks finished
                    samplesExhausted = true;
                    cleanup();
                    return;
                }

                LOG.trace("%s: Next expected frame @%s t%s[%s] (t%sms)", MediaRequestIsoFileResponseBuilder.this.id,
                        mdatOffset, nextSampleTrackIndex, this.pos[nextSampleTrackIndex],
                        tracks[nextSampleTrackIndex].getSampleDisplayPts(this.pos[nextSampleTrackIndex], INTERLEAVE_TIMEBASE));
            }

        }

        /**
         * Gathers interleaver anomalies into one error line, logged from doCleanup.
         */
        void logInterleaverErrors() {
            List<String> errs = new ArrayList<>(2);
            // If output stopped while some track still expected samples, it stopped early.
            if (samplesExhausted) {
                boolean allTracksAtOutputEof = true;
                for(int i = 0 ; i < numTracks ; ++i) {
                    if (!outputEof[i]) allTracksAtOutputEof = false;
                }
                if (!allTracksAtOutputEof) {
                    errs.add("hit premature nextSampleTrackIndex=-1 @" + mdatOffset);
                }
            }
            for(int i = 0 ; i < numTracks ; ++i) {
                if (   samplesExhausted && (!outputEof[i] || discardedFrameCount[i] > 0)
                    || oversizeFrameCount[i] > 0 || missingFrameCount[i] > 0
                    || undersizeFrameCount[i] > 0) {
                    List<String> trackErrs = new ArrayList<>(3);
                    if (samplesExhausted && !outputEof[i]) {
                        trackErrs.add(String.format("no output eof ([%s] @%s)", i, pos[i], nextOffset[i]));
                    }
                    if (missingFrameCount[i] > 0) {
                        trackErrs.add(String.format("%s missing frames", missingFrameCount[i]));
                    }
                    if (oversizeFrameCount[i] > 0) {
                        // The oversize report shows the largest frame seen and, for H264 output,
                        // the predicted maximum.
                        trackErrs.add(String.format("%s oversize frames [max size %s / %s]", oversizeFrameCount[i],
                                maxSampleSize[i], videoCodecValues instanceof VideoCodecValues.H264VideoCodecValues ? ((VideoCodecValues.H264VideoCodecValues)videoCodecValues).maxSampleSizeBytes : null));
                    }
                    if (undersizeFrameCount[i] > 0) {
                        trackErrs.add(String.format("%s undersize frames", undersizeFrameCount[i]));
                    }
                    // Audio may discard up to five frames before they are reported; other tracks
                    // report any.
                    if (samplesExhausted && discardedFrameCount[i] > (tracks[i] == audioTrack ? 5 : 0)) {
                        trackErrs.add(String.format("%s discarded frames", discardedFrameCount[i]));
                    }
                    errs.add(String.format("Track %s[%s]: %s", i, tracks[i].codec, StringUtil.cList(trackErrs)));
                }
            }
            if (!errs.isEmpty()) {
                LOG.error("%s: iso build errors: %s", id, StringUtil.cList(errs));
            }
        }
    }

}
