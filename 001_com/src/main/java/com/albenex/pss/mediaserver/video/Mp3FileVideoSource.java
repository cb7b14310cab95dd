/*
 * Serves MP3 audio from a constant bit-rate file as a stream of frames through the VideoSource
 * interface. MetadataFetcher runs once to find the first MPEG audio sync near the start of the
 * file and records its offset and header in the shared Mp3FileIndex. If no duration is known, it
 * estimates one from the file size and the first frame's bit rate. readFrames waits for that
 * metadata, looks up the indexed frame nearest the requested start and hands off to FrameReader.
 * FrameReader chains asynchronous reads, splits them into frames, delivers the frames that overlap
 * the window and records every frame position back into the index.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.mp3.Mp3Sync;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

// A VideoSource that reads MP3 frames from a constant bit-rate file.
public class Mp3FileVideoSource extends BaseUnindexedFileVideoSource {

    /**
     * Caps every FrameReader read and the second metadata read, so one request never asks the
     * stream for more than 256 KiB.
     */
    private static final int MAX_READ_SIZE = 256 * 1024;
    /**
     * Taken from VideoFileIndexCache by the stream's hash key, so frame positions and durations
     * recorded here are shared with any other source built over the same stream.
     */
    private Mp3FileIndex index;

    public Mp3FileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, Double duration) {
        super(stream, externalMetadata);
        index = VideoFileIndexCache.getMp3(stream.getHashKey());
        // A caller-supplied duration is applied only when the index has none, so a duration
        // already measured by an earlier read to end of file is kept.
        if (duration != null && !index.hasDuration()) {
            index.setDuration(duration);
        }
    }

    @Override
    public void readFrames(final double startTime, final double duration, final double clipStart, final double clipEnd, final int flags, final int maxFps, final VideoFrameReceiver vfr, final ReadFrameFlowControl flowControl, final Metrics metrics) {
        if ((flags & 0x900000) != 0) { // preview frames are not supported
            // Unlike the later early exits, this reply carries only the content options and no EOF
            // bit.
            vfr.finished(0, "Preview frames not supported", flags & CONTENT_OPTIONS);
            return;
        }
        withMetadata((meta, error) -> {
            if (error != null) {
                vfr.finished(0, error, (flags & CONTENT_OPTIONS) | VideoFrameReceiver.EOF);
                return;
            }
            if ((flags & 1) == 0) { // If not key frame
                vfr.finished(0, null, (flags & CONTENT_OPTIONS) | VideoFrameReceiver.EOF);
                return;
            }

            // Clamps the request to the clip; for example startTime 5, duration 10, clipStart 0
            // and clipEnd 12 give a window of 5 to 12.
            double effectiveStartTime = Math.max(startTime, clipStart);
            double effectiveEndTime = Math.min(startTime + duration, clipEnd);
            // The nearest indexed frame may start before the window; FrameReader then steps over
            // frames that end at or before the start sample.
            Mp3FileIndex.FramePosition initialPos = index.getClosestFramePosition(index.timeToSampleIndex(effectiveStartTime));

            // Couldn't find the frame position
            if (initialPos == null) {
                vfr.finished(0, "Initial frame position missing", (flags & CONTENT_OPTIONS) | VideoFrameReceiver.EOF);
                return;
            }

            // The constructor starts the read chain itself; results arrive only through vfr.
            new FrameReader(initialPos, index.timeToSampleIndex(effectiveStartTime), index.timeToSampleIndex(effectiveEndTime), vfr, flowControl, metrics);
        }, metrics);
    }

    @Override
    protected void fetchMetadata(Metrics metrics) {
        new MetadataFetcher(metrics);
    }

    private class MetadataFetcher implements MultiReadReceiver {

        private static final int INITIAL_READ_SIZE = 1024;
        private Mp3Sync sync = new Mp3Sync();
        /**
         * File position of the current metadata read; it moves forward only on the single retry.
         */
        private long offset;
        private int attempts = 0;
        private final Metrics metrics;

        MetadataFetcher(Metrics metrics) {
            this.metrics = metrics;
            read();
        }

        private void read() {
            // When the index already holds metadata, for instance from another source on the same
            // stream, the reply is made at once with no I/O.
            if (index.getMeta() != null) {
                gotMetadata(index.createVideoMeta(), null);
                return;
            }
            // The first attempt uses a 1 KiB read; any later attempt reads MAX_READ_SIZE.
            int readSize = attempts < 1 ? INITIAL_READ_SIZE : MAX_READ_SIZE; // fall back to a larger read after the initial attempt
            stream.multiRead(new long[] {offset}, new int[] {readSize}, 1, 0, this, false, metrics);
        }

        @Override
        public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
            // Rebase the buffer so that positions are relative to the read offset.
            if (data != null && data.position() != 0) {
                data = data.slice();
            }

            if (data != null && sync.parse(data)) { // If we found a sync.
                MpegAudioFrameInfo frameInfo = sync.getMp3Header();
                // After a successful parse the position sits just past the 4-byte header; for
                // example with offset 0 and position 14, the first frame header starts at byte 10.
                long firstFrameOffset = offset + data.position() - 4L;
                index.setInitialFramePosition(firstFrameOffset, frameInfo);
                if (!index.hasDuration()) {
                    // Divides the bits that follow the first frame by that frame's bit rate; for
                    // example fileSize 1000010, firstFrameOffset 10 and bitRate 128000 give
                    // 1000000 × 8 / 128000 = 62.5.
                    index.setDuration((externalMetadata.fileSize - firstFrameOffset) * 8.0 / frameInfo.bitRate); // Currently assuming the bit-rate in the first frame is applicable for entire file
                }
                gotMetadata(index.createVideoMeta(), null);
                return;
            }

            // Couldn't find the sync.
            if (error == null && !isShort && data != null && attempts <= 0) { // For a full read and no previous attempts, try moving on
                // Moves the next read past the bytes already scanned plus the frame length the
                // sync reported, then tells the sync the frame was skipped before reading again.
                offset += data.position() + sync.getSkipFrameBytes();
                attempts++;
                sync.skippedFrame();
                read();
            }
            else {
                if (error == null) {
                    error = "Couldn't find first MP3 frame in file";
                }
                // The error reaches readFrames through withMetadata, which then ends the request
                // with EOF.
                gotMetadata(VideoSourceMetadata.none(), error);
            }
        }
    }

    private class FrameReader {

        private Mp3Sync sync = new Mp3Sync();
        /**
         * Sample index of the next frame to be parsed; it advances by each frame's
         * samplesPerFrame.
         */
        private long frameSampleIndex;
        private long startSampleIndex;
        private long endSampleIndex;
        /**
         * File offset where the next read begins; it advances by the full size of each completed
         * read.
         */
        private long fileOffset;
        /**
         * File offset of the current frame's 4-byte header, recorded into the index in
         * outputFrame.
         */
        private long frameFileOffset;
        private int frameIndex;
        private VideoFrameReceiver vfr;
        private ReadFrameFlowControl flowControl;
        /**
         * Holds a frame whose bytes run past the end of one read; the next read fills it first.
         */
        private ByteBuffer partialFrame;
        private final Metrics metrics;

        public FrameReader(Mp3FileIndex.FramePosition initialPos, long startSampleIndex, long endSampleIndex, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
            frameSampleIndex = initialPos.sampleIndex;
            fileOffset = initialPos.filePosition;
            this.startSampleIndex = startSampleIndex;
            this.endSampleIndex = endSampleIndex;
            this.vfr = vfr;
            // A null flow control is replaced so later calls need no null checks.
            this.flowControl = flowControl != null ? flowControl : ReadFrameFlowControl.unthrottled();
            this.metrics = metrics;
            readMore();
        }

        private void readMore() {
            // Work out an estimate of how many frames to read
            int estimatedRemainingFrames = Math.min(10000, Math.max(2, index.sampleCountToFrameCount(Math.max(startSampleIndex, frameSampleIndex)))); // min/max add additional safety against infinite/buggy estimates

            int readCount = flowControl.requestReadCount(estimatedRemainingFrames, 4, this::readMore);
            // A zero count means flow control will call readMore again later through the callback
            // passed above, which resumes the chain.
            if (readCount == 0) {
                return;
            }

            // Frames still to step over before the start sample: zero once the reader has reached
            // the start, otherwise capped at 100000.
            int estimatedSkipFrames = (startSampleIndex <= frameSampleIndex) ? 0 : Math.min(100000, index.sampleCountToFrameCount(startSampleIndex - frameSampleIndex)); // mixed min/max to enforce limit on estimatedSkipFrames and to avoid negative value
            // For example with no frames to skip, readCount 4 and a maximum frame size of 1441,
            // the read is 5764 bytes, and it never exceeds MAX_READ_SIZE.
            int estimatedTotalSize = Math.min(MAX_READ_SIZE, (estimatedSkipFrames + readCount) * index.getMaxFrameSize());

            stream.multiRead(new long[] {fileOffset}, new int[] {estimatedTotalSize}, 1, 0, (ri, data, isShort, error) -> {
                if (error != null) {
                    // Reports the later of the current frame and the start, since frames before
                    // the start were never delivered.
                    vfr.finished(index.sampleIndexToTime(Math.max(frameSampleIndex, startSampleIndex)), error, 1);
                    return;
                }
                // Captured before parsing because processFrameData can consume this same buffer
                // when its position is already 0.
                int readBytes = data == null ? 0 : data.remaining();
                try {
                    processFrameData(data, readCount);
                } catch (IOException e) {
                    vfr.finished(index.sampleIndexToTime(frameSampleIndex), e.getMessage(), 1);
                    return;
                }
                // The whole read is counted even when a frame is left unfinished, because its
                // bytes are already held in partialFrame.
                fileOffset += readBytes;
                if (isShort || fileOffset >= externalMetadata.fileSize) {
                    // At end of data the sample count reached is the real length, so it replaces
                    // the estimated duration in the shared index.
                    index.setDurationInSamples(frameSampleIndex); // set the actual duration, saved into index for future use
                    vfr.finished(index.sampleIndexToTime(frameSampleIndex), null, 1 | 0x100);
                } else {
                    if (frameSampleIndex >= endSampleIndex) {
                        vfr.finished(index.sampleIndexToTime(frameSampleIndex), null, 1);
                    } else {
                        readMore();
                    }
                }
            }, false, metrics);
        }

        private void processFrameData(ByteBuffer data, int expectedReadCount) throws IOException {
            int actualReadCount = 0;
            if (data.position() != 0) {
                data = data.slice();
            }
            // A pending partial frame is completed even after endSampleIndex is reached; new
            // frames are parsed only while still before the end.
            while (partialFrame != null || (frameSampleIndex < endSampleIndex && sync.parse(data))) {
                // Copying is needed when a frame is already pending, when its header was not
                // wholly in this buffer (position under 4) or when its body runs past the end of
                // the buffer.
                if (partialFrame != null || data.position() < 4 || data.remaining() < sync.getSkipFrameBytes()) { // If the frame is too big to fit in the buffer (or we're already building a partial frame)
                    ByteBuffer frame;
                    if (partialFrame == null) {
                        frameFileOffset = fileOffset + data.position() - 4L;
                        // Sized for header plus body; the header is rewritten from the sync
                        // because its bytes may have come from the previous read.
                        frame = ByteBuffer.allocate(4 + sync.getSkipFrameBytes());
                        sync.writeMp3Header(frame);
                    }
                    else {
                        frame = partialFrame;
                        partialFrame = null;
                    }

                    if (data.remaining() >= frame.remaining()) {
                        int oldLimit = data.limit();
                        // Narrowing the limit copies only the bytes the frame still needs and
                        // leaves the rest of data for the next sync parse.
                        data.limit(data.position() + frame.remaining());
                        frame.put(data);
                        data.limit(oldLimit);
                    }
                    else {
                        frame.put(data);
                    }

                    if (frame.hasRemaining()) {
                        // Still incomplete, so it is kept for the next read and this buffer is
                        // finished.
                        partialFrame = frame;
                        break;
                    }
                    else {
                        frame.flip();

                        if (outputFrame(frame)) {
                            actualReadCount++;
                        }
                    }
                }
                else {
                    frameFileOffset = fileOffset + data.position() - 4L;
                    int frameStart = data.position() - 4;
                    int frameEnd = data.position() + sync.getSkipFrameBytes();
                    // Zero-copy path: the slice shares data's bytes, limited to exactly this
                    // frame's header and body.
                    ByteBuffer frame = data.duplicate();
                    frame.position(frameStart);
                    frame.limit(frameEnd);
                    frame = frame.slice(); // Slice so the frame buffer starts at the frame header
                    if (outputFrame(frame)) {
                        actualReadCount++;
                    }
                    // Steps past the body so the next parse starts at the following header.
                    data.position(frameEnd);
                }
                sync.skippedFrame();
            }

            if (actualReadCount != expectedReadCount) {
                // Tells flow control the difference between frames delivered and frames requested;
                // for example 4 requested and 3 delivered gives stealReads(-1).
                flowControl.stealReads(actualReadCount - expectedReadCount);
            }
        }

        private boolean outputFrame(ByteBuffer frame) throws IOException {
            boolean result = false;
            MpegAudioFrameInfo fi = sync.getMp3Header();
            // An IOException here ends the read in readMore's handler, reporting the time of the
            // current frame.
            index.checkCompatibleFrame(fi);
            long nextFrameSampleIndex = frameSampleIndex + fi.samplesPerFrame;
            // A frame is sent only if it ends after the start; with 1152 samples per frame, a
            // frame at 0 is sent for start sample 1000 but not for 1152.
            if (nextFrameSampleIndex > startSampleIndex) {
                result = true;
                vfr.receiveFrame(index.sampleIndexToTime(frameSampleIndex), frameIndex, frame, 1);
                ++frameIndex;
            }
            // Recorded whether or not it was sent, so later seeks can land on any frame parsed so
            // far.
            index.recordFramePosition(frameSampleIndex, frameFileOffset, fi.frameSize);
            frameSampleIndex = nextFrameSampleIndex;
            return result;
        }
    }
}
