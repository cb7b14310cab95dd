/*
 * Turns a callback-driven RandomAccessVideoSource into blocking calls for thread-based callers. A
 * frame read returns an iterator whose receiver callbacks fill a locked queue. Its next() waits on
 * that queue, hands out one frame at a time and grants one more read on its flow control per frame
 * taken. A metadata read blocks the calling thread until the single receiveMeta reply arrives,
 * then wraps it in a MetadataInfo view. Both waits go through one helper that logs every 120 s of
 * waiting and throws IOException once the configured timeout has passed.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoSourceMediaInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoSourceMediaInfoFactory;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * A wrapper around RandomAccessVideoSource that provides alternatives to use throwing iterators instead of callbacks,
 * for use with thread-based streaming implementations.
 *
 */
public class SynchronousRandomAccessVideoSource {
    private static final Log LOG = Log.makeLog();

    /** A single frame received from the underlying source */
    public static class FrameInfo {
        public final double displayTime;
        public final int displaySeq;
        public final ByteBuffer frame;
        public final int flags;

        public FrameInfo(double displayTime, int displaySeq, ByteBuffer frame, int flags) {
            this.displayTime = displayTime;
            this.displaySeq = displaySeq;
            this.frame = frame;
            this.flags = flags;
        }

        @Override
        public String toString() {
            return "FrameInfo [displayTime=" + displayTime + "]";
        }
    }

    /**
     * Pull-style view of one readFrames call.
     */
    public interface FrameIterator {
        FrameInfo next() throws IOException, InterruptedException;
        boolean getEof();
        boolean getBof();
        /**
         * Returns the lastFrameTimeIncluded given to finished, or -1 before then.
         */
        double getLastFrameTime();
    }

    /** Combine video source metadata with media info retrieval */
    public interface MetadataInfo {
        VideoStreamMetadata getVideoMetadata();
        AudioStreamMetadata getAudioMetadata();
        SubtitleStreamMetadata getSubtitleMetadata();
        VideoFormatMediaInfo getFormatMediaInfo();
        /**
         * A null time is what the no-argument form passes.
         */
        VideoSourceMediaInfo getMediaInfo(Double time) throws IOException, InterruptedException;
        default VideoSourceMediaInfo getMediaInfo() throws IOException, InterruptedException {
            return getMediaInfo(null);
        }
        double getDuration();
        VideoSourceMetadata getMetadata();
    }

    private final RandomAccessVideoSource src;
    /**
     * In seconds; bounds the metadata wait and each separate next() wait.
     */
    private final int frameReadTimeoutSeconds;

    public SynchronousRandomAccessVideoSource(RandomAccessVideoSource src, int frameReadTimeoutSeconds) {
        this.src = src;
        this.frameReadTimeoutSeconds = frameReadTimeoutSeconds;
    }

    public FrameIterator readFrames(double startTime, double duration, double clipStart, double clipEnd,
            int flags, int maxFps, Metrics metrics) {
        // Frame data is copied when any bit of mask 0xd00000 is set in the request flags. The
        // iterator is both the receiver and the owner of the flow control, so it exists before
        // delivery can start.
        FrameIteratorImpl impl = new FrameIteratorImpl((flags & 0xd00000) != 0, frameReadTimeoutSeconds);
        src.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, impl, impl.flowControl, metrics);
        return impl;
    }

    /**
     * Throws IOException carrying the source's error text, or the timeout message if no reply
     * arrives in time.
     */
    public MetadataInfo readMetadata(int flags, Metrics metrics) throws IOException, InterruptedException {
        AtomicReference<MetadataInfo> infoHolder = new AtomicReference<>();
        AtomicReference<String> errorHolder = new AtomicReference<>();
        // The lock is taken before the request, so a reply on another thread blocks in receiveMeta
        // until wait releases it and cannot notify too early. A reply made synchronously on this
        // thread re-enters the lock and is seen at the first condition check.
        synchronized(infoHolder) {
            src.readMetadata(flags, new VideoSourceMetadataReceiver() {
                @Override
                public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
                    synchronized(infoHolder) {
                        // An error reply leaves infoHolder empty; the error alone ends the wait.
                        if (error != null) {
                            errorHolder.set(error);
                        } else {
                            infoHolder.set(new MetadataInfo() {
                                @Override
                                public VideoSourceMetadata getMetadata() {
                                    return metadata;
                                }
                                @Override
                                public VideoStreamMetadata getVideoMetadata() {
                                    return metadata.video;
                                }
                                @Override
                                public SubtitleStreamMetadata getSubtitleMetadata() {
                                    return metadata.subtitle;
                                }
                                @Override
                                public AudioStreamMetadata getAudioMetadata() {
                                    return metadata.audio;
                                }
                                @Override
                                public VideoSourceMediaInfo getMediaInfo(Double exactOffset) throws IOException, InterruptedException {
                                    // Not cached: each call runs a fresh synchronous media-info
                                    // lookup against the same source.
                                    return VideoSourceMediaInfoFactory.syncCreateVideoSourceMediaInfo(src, exactOffset, metrics);
                                }
                                @Override
                                public VideoFormatMediaInfo getFormatMediaInfo() {
                                    return metadata.formatInfo;
                                }
                                @Override
                                public double getDuration() {
                                    return metadata.duration;
                                }
                            });
                        }
                        infoHolder.notifyAll();
                    }
                }
            }, metrics);

            doWhileConditionUntilTimeoutWithLogging(() -> infoHolder.get() == null && errorHolder.get() == null,
                    infoHolder, frameReadTimeoutSeconds, "metadata read", "Failed to read metadata after " + frameReadTimeoutSeconds + "s");

            if (errorHolder.get() != null)
                throw new IOException(errorHolder.get());
            return infoHolder.get();
        }
    }

    private static class FrameIteratorImpl implements FrameIterator, VideoFrameReceiver {
        /**
         * next() grants one read for each frame it takes, which ties the source's delivery to
         * consumption.
         */
        private final ReadFrameFlowControl flowControl = new ReadFrameFlowControl(20);
        private final ArrayDeque<FrameInfo> frames = new ArrayDeque<>();
        private final boolean cloneFrameData;
        private final int readTimeoutSeconds;
        private boolean allFramesReceived, bof, eof;
        private String error;
        /**
         * Stays -1 until finished reports a value.
         */
        private double lastFrameTimeIncluded = -1;

        public FrameIteratorImpl(boolean cloneFrameData, int readTimeoutSeconds) {
            this.cloneFrameData = cloneFrameData;
            this.readTimeoutSeconds = readTimeoutSeconds;
        }

        @Override
        public FrameInfo next() throws IOException, InterruptedException {
            synchronized(frames) {
                // Blocks until a frame is queued or the source has finished; the timeout restarts
                // on each call.
                doWhileConditionUntilTimeoutWithLogging(() -> frames.isEmpty() && !allFramesReceived,
                        frames, readTimeoutSeconds, "frame read", "Failed to read frame after " + readTimeoutSeconds + "s (" + flowControl + ")");
                FrameInfo result = frames.poll();
                // A null result with no error means the read ended and every frame was handed out.
                // An error is thrown only after all frames received before it have been taken.
                if (result != null) {
                    flowControl.allowReads(1);
                } else if (error != null) {
                    throw new IOException(error);
                }
                return result;
            }
        }

        @Override
        public boolean getEof() {
            synchronized(frames) {
                // EOF and BOF show only once the queue is empty, so callers see them after the
                // last frame.
                return frames.isEmpty() && eof;
            }
        }

        @Override
        public boolean getBof() {
            synchronized(frames) {
                return frames.isEmpty() && bof;
            }
        }

        @Override
        public double getLastFrameTime() {
            return lastFrameTimeIncluded;
        }

        @Override
        public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
            synchronized(frames) {
                if (cloneFrameData) {
                    frame = ByteBuffer.wrap(IoUtil.toByteArray(frame));
                }
                frames.add(new FrameInfo(frameDisplayTime, frameDisplaySeq, frame, flags));
                frames.notifyAll();
            }
        }

        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags) {
            synchronized(frames) {
                this.lastFrameTimeIncluded = lastFrameTimeIncluded;
                // Wakes next() even with no new frame, so it can return null or throw the error.
                allFramesReceived = true;
                eof = (flags & EOF) != 0;
                bof = (flags & BOF) != 0;
                this.error = error;
                frames.notifyAll();
            }
        }
    }

    /**
     * Re-checks loopCondition after each wake-up; the caller must hold waitObject's monitor, as
     * wait requires. With timeoutSeconds 300, "Slow ..." is logged at about 120 s and 240 s, then
     * IOException is thrown at 300 s.
     */
    private static void doWhileConditionUntilTimeoutWithLogging(Supplier<Boolean> loopCondition, Object waitObject,
            int timeoutSeconds, String actionDescription, String timeoutMessage) throws IOException, InterruptedException {
        long start = System.nanoTime();
        long slowLogTimeout = start + 120_000_000_000L;
        long timeoutNanos = start + ((long)timeoutSeconds) * 1_000_000_000L;

        while (loopCondition.get()) {
            long now = System.nanoTime();
            long timeoutTimeToWait = timeoutNanos - now;
            // The deadline is checked only while the condition still holds, so a result that
            // arrives just before it is still returned.
            if (timeoutTimeToWait <= 0)
                throw new IOException(timeoutMessage);
            long logTimeToWait = slowLogTimeout - now;
            // After each log line, the next one is scheduled 120 s later.
            if (logTimeToWait <= 0) {
                LOG.info("Slow %s...", actionDescription);
                slowLogTimeout = now + 120_000_000_000L;
                logTimeToWait = slowLogTimeout - now;
            }
            long timeToWait = Math.min(logTimeToWait, timeoutTimeToWait);
            waitObject.wait((timeToWait + 1_000_000_000L) / 1_000_000_000L);
        }
    }
}
