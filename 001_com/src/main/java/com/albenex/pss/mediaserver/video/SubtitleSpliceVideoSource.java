/*
 * Serves read requests from two random-access sources, an AV one and a subtitle one, merging their
 * metadata and, when both are needed, splicing subtitle frames into the video frame stream. A
 * metadata read fans out to both sources, and a counter joins their callbacks into one merged
 * reply. A frame read goes to one source alone unless the flags select both. In that case a
 * per-request reader buffers AV frames, fetches subtitles in windows that follow the video's
 * display times, and sends the latest subtitle at or before each displayable frame whenever it
 * changes. All of that reader's state is guarded by one mutex shared by both sources' callbacks.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Video source that combines a subtitle stream with a video stream.
 *
 */
public class SubtitleSpliceVideoSource implements RandomAccessVideoSource {

    /**
     * Number of already-passed subtitle frames kept when old ones are culled,
     * so a recent one can still be displayed.
     */
    private static final int MAX_SUBTITLE_BACKTRACK = 10;

    /**
     * Gets every flag except the subtitle options, and alone serves the passthrough manifest and
     * segment requests.
     */
    private RandomAccessVideoSource avSource;
    private RandomAccessVideoSource subtitleSource;

    public SubtitleSpliceVideoSource(RandomAccessVideoSource avSource, RandomAccessVideoSource subtitleSource) {
        assert avSource != null;
        assert subtitleSource != null;

        this.avSource = avSource;
        this.subtitleSource = subtitleSource;
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // The combiner starts both reads in its constructor and replies through vmr, so nothing
        // needs to be kept here.
        new MetadataCombiner(flags, vmr, metrics);
    }

    /**
     * Joins one or two asynchronous metadata replies into a single receiveMeta call; remaining
     * counts outstanding replies plus one hold taken by the constructor.
     */
    private class MetadataCombiner {
        int remaining = 1, resultFlags;
        VideoSourceMetadata videoMetadata, subtitleMetadata;
        String error;
        VideoSourceMetadataReceiver vmr;

        MetadataCombiner(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
            this.vmr = vmr;
            this.resultFlags = flags;
            // Splits the request: the AV source never sees subtitle options, and the subtitle
            // source is asked only when some were requested.
            int avFlags = flags & ~SUBTITLE_OPTIONS;
            int subFlags = flags & SUBTITLE_OPTIONS;

            // Holding the monitor makes callbacks on other threads wait until both requests are
            // issued; callbacks made on this thread re-enter it.
            synchronized(this) {
                remaining++;
                avSource.readMetadata(avFlags, (meta, error, rflags) -> {
                    videoMetadata = meta;
                    // The first non-null error wins; a later error from the other source is
                    // dropped.
                    if (this.error == null)
                        this.error = error;
                    finishedOne();
                }, metrics);
                if (subFlags != 0) {
                    remaining++;
                    subtitleSource.readMetadata(subFlags, (meta, error, rflags) -> {
                        subtitleMetadata = meta;
                        if (this.error == null)
                            this.error = error;
                        finishedOne();
                    }, metrics);
                }
                // Releases the initial hold last, so the count cannot reach zero while a request
                // is still to be issued. Trace with subtitles and immediate callbacks: 2 after the
                // first increment, 1 after the AV reply, 2, 1 after the subtitle reply, 0 here, so
                // receiveMeta runs once.
                finishedOne();
            }
        }

        void finishedOne() {
            synchronized(this) {
                if (--remaining == 0) {
                    // Starts from the video metadata, or an empty builder when there is none, then
                    // takes the subtitle info and parsed timecode track from the subtitle reply
                    // and clears formatInfo; with no subtitle reply both of those become null.
                    VideoSourceMetadata metadata = (videoMetadata != null ? videoMetadata.edit() : VideoSourceMetadata.build())
                        .subtitle(subtitleMetadata != null ? subtitleMetadata.subtitle : null)
                        .parsedTimecodeTrack(subtitleMetadata != null ? subtitleMetadata.timecodeTrack : null)
                        .formatInfo(null)
                        .toMeta();
                    // Reports the caller's original flags, not the flags either source returned.
                    vmr.receiveMeta(metadata, error, resultFlags);
                }
            }
        }
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        // With no subtitle bits, the whole call goes to the AV source with the caller's receiver
        // and flow control; with subtitle bits but none of 0x23, the subtitle source alone
        // answers; otherwise a CombinedFrameReader splices both.
        if ((flags & SUBTITLE_OPTIONS) == 0) {
            avSource.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
        } else if ((flags & 0x23) == 0) {
            subtitleSource.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
        } else {
            new CombinedFrameReader(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics).start();
        }
    }

    @Override
    public void close() {
        avSource.close();
        subtitleSource.close();
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        avSource.readPassthroughManifestPeriods(receiver, metrics);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return avSource.getDashPassthroughSegmentStream(filename, isVideo);
    }

    /**
     * Does the actual work of splicing two streams together for one read request.
     */
    private class CombinedFrameReader {
        /**
         * Guards every field below; both sources' callbacks and pushFrames touch them only while
         * holding it.
         */
        Object mutex = new Object();
        double startTime, duration, clipStart, clipEnd;
        int flags, maxFps;
        VideoFrameReceiver vfr;
        ReadFrameFlowControl flowControl, subFlowControl;
        /**
         * subtitleReading is true while a subtitle window read is outstanding; responseFinished
         * turns later pushFrames calls into no-ops once vfr.finished has been called.
         */
        boolean subtitleReading, avFinished, responseFinished;
        int avFinishedFlags;
        double avLastFrameTimeIncluded;
        /**
         * AV frames in arrival order, waiting until the subtitles read so far cover their display
         * time.
         */
        ArrayDeque<AvFrame> avFrames = new ArrayDeque<>();
        /**
         * Kept in strictly increasing display time so findSubtitle can binary-search it.
         */
        ArrayList<Subtitle> subtitles = new ArrayList<>();

        // Index of the latest subtitle we've told subFlowControl is OK to consume
        int maxAckedIndex = -1;

        String avError, subError;
        Subtitle lastSubtitle;

        // Timestamp of latest subtitle window fetched
        double subFrameTime = -1;
        Metrics metrics;

        public CombinedFrameReader(double startTime, double duration, double clipStart, double clipEnd,
                int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl,
                Metrics metrics) {
            this.startTime = startTime;
            this.duration = duration;
            this.clipStart = clipStart;
            this.clipEnd = clipEnd;
            this.flags = flags;
            this.maxFps = maxFps;
            this.vfr = vfr;
            this.flowControl = flowControl;
            // Flow control for the subtitle reads; it is released through discardOlderSubtitles as
            // subtitles come into use, not by the client.
            this.subFlowControl = new ReadFrameFlowControl(50);
            this.metrics = metrics;
        }

        public void start() {
            // Only the AV read starts here; the subtitle read waits for the first displayable
            // frame so that its window begins near that frame's time.
            avSource.readFrames(startTime, duration, clipStart, clipEnd, (flags & ~SUBTITLE_OPTIONS), maxFps, new VideoFrameReceiver() {
                @Override
                public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                    synchronized (mutex) {
                        // The read must start before the frame is queued: otherwise pushFrames
                        // would find no coverage and no read running, and would fetch a window
                        // starting at time zero.
                        if ((flags & VideoFrameReceiver.NO_DISPLAY) == 0
                                && !subtitleReading && subFrameTime < 0) {
                            startSubtitleRead(frameDisplayTime);
                        }

                        avFrames.add(new AvFrame(frameDisplayTime, frameDisplaySeq, frame, flags));
                        pushFrames();
                    }
                }

                @Override
                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                    synchronized(mutex) {
                        // Only records the outcome; pushFrames ends the response once queued
                        // frames are drained or an error is set.
                        avFinished = true;
                        avLastFrameTimeIncluded = lastFrameTimeIncluded;
                        avError = error;
                        avFinishedFlags = flags;
                        pushFrames();
                    }
                    //TODO handle subtitles longer than video
                }
            }, flowControl, metrics);
        }

        private void startSubtitleRead(double firstFrameTime) {
            subtitleReading = true;
            // Requests only the subtitle options plus EXACT_BEST, with maxFps 0.
            int readFlags = (flags & SUBTITLE_OPTIONS) | EXACT_BEST;
            final double readStart;
            double readDuration;
            // First window: starts 0.1 s before the first frame and spans the request duration,
            // plus 4 s when any bit of 0x60000 is set; e.g. a first frame at 5.0 with duration 10
            // reads from 4.9 to 14.9.
            if (subFrameTime < 0) {
                readStart = Math.max(0, firstFrameTime - 0.1);
                readDuration = duration;
                if ((flags & 0x60000) != 0)
                    readDuration += 4.0;
            } else {
                // Follow-up window: starts just past the covered time so the last subtitle is not
                // received again, and reaches 0.5 s past the newest queued AV frame, with a
                // minimum of 2 s; e.g. subFrameTime 14.9 and newest frame 20.0 give start 14.91
                // and length 5.59.
                readStart = subFrameTime + 0.01;
                double lastFrameTime = Math.max(subFrameTime, avFrames.stream()
                        .mapToDouble(f -> f.frameDisplayTime).max().orElse(subFrameTime));
                readDuration = Math.max(2, lastFrameTime - readStart + 0.5);
            }
            double subReadEnd = readStart + readDuration;

            subtitleSource.readFrames(readStart, readDuration, clipStart, clipEnd,
                    readFlags, 0, new VideoFrameReceiver() {
                @Override
                public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                    synchronized(mutex) {
                        // Drops any frame not later than the newest one kept, which keeps the list
                        // sorted and ignores repeats from overlapping windows.
                        if (frameDisplayTime > subFrameTime) {
                            subtitles.add(new Subtitle(frameDisplayTime, frame));
                            subFrameTime = frameDisplayTime;
                            pushFrames();
                        }
                    }
                }

                @Override
                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                    synchronized(mutex) {
                        // EOF pins coverage to Double.MAX_VALUE so no more windows are fetched.
                        // Otherwise coverage moves to at least the window end, even if no subtitle
                        // arrived in it, so frames up to there get the latest earlier subtitle.
                        if ((flags & VideoFrameReceiver.EOF) != 0) {
                            subFrameTime = Double.MAX_VALUE;
                        } else {
                            subFrameTime = Math.max(subReadEnd, Math.max(lastFrameTimeIncluded, subFrameTime));
                        }
                        subError = error;
                        subtitleReading = false;
                        pushFrames();
                    }
                    //TODO handle subtitles longer than video
                }
            }, subFlowControl, metrics);
        }

        /**
         * Sends queued frames in order, pairing each displayable one with a subtitle, and stops at
         * the first frame the subtitles do not yet cover. It then ends the response if an error is
         * set, or if the AV read is done and the queue is empty.
         */
        private void pushFrames() {
            if (responseFinished) return;
            while (!avFrames.isEmpty()) {
                // Frames flagged NO_DISPLAY need no subtitle and go out at once, never waiting for
                // coverage.
                if ((avFrames.peek().flags & VideoFrameReceiver.NO_DISPLAY) != 0) {
                    avFrames.poll().push(null);
                    continue;
                } else if (avFrames.peek().frameDisplayTime > subFrameTime) {
                    // A read is already running: every subtitle received so far is marked in use,
                    // which releases reads on subFlowControl so the window can keep arriving, and
                    // the frame waits for later callbacks.
                    if (subtitleReading) {
                        discardOlderSubtitles(subtitles.size() - 1);
                        return;
                    } else if (subError != null || avError != null) {
                        break;
                    } else if (subFrameTime < Double.MAX_VALUE) {
                        // Subtitles read so far don't cover this frame; fetch the next window
                        startSubtitleRead(0);
                        return;
                    }
                }
                AvFrame frame = avFrames.poll();
                Subtitle subtitle = findSubtitle(frame.frameDisplayTime);
                frame.push(subtitle);
            }

            // An AV error takes precedence and is passed through with the AV flags; a subtitle
            // error is reported with a "subtitles " prefix and only the low two bits of the
            // request flags.
            if (avError != null) {
                responseFinished = true;
                vfr.finished(avLastFrameTimeIncluded, avError, avFinishedFlags);
            } else if (subError != null) {
                responseFinished = true;
                vfr.finished(avLastFrameTimeIncluded, "subtitles " + subError, flags & 3);
            } else if (avFinished && avFrames.isEmpty()) {
                responseFinished = true;
                vfr.finished(avLastFrameTimeIncluded, avError, avFinishedFlags);
            }
        }

        /**
         * For the current frame, returns the latest subtitle frame already received
         * corresponding to that time, or null if there is none.
         */
        private Subtitle findSubtitle(double frameDisplayTime) {
            // Subtitle compares itself to a Double, so the list is searched by display time
            // directly. With subtitles at 1, 3 and 5, time 4 gives -3, insertion point 2 and index
            // 1, the subtitle at 3; time 3 gives index 1; time 0.5 gives insertion point 0 and so
            // null.
            int index = Collections.binarySearch(subtitles, frameDisplayTime);
            if (index < 0) {
                index = -(index + 1);
                index--;
                if (index < 0) {
                    return null;
                }
            } else if (index >= subtitles.size()) {
                if (subtitles.isEmpty()) {
                    return null;
                } else {
                    index--;
                }
            }

            // Also marks this entry as in use, and shifts the index if older entries get deleted.
            index = discardOlderSubtitles(index);

            return subtitles.get(index);
        }

        /**
         * Throw away old subtitle frames we don't need anymore, and track which subtitle frames are actually needed.
         *
         * @param index Latest subtitle that is valid right now; consider this and newer as in-use.
         * @return Corrected index for subtitle that is valid right now, in case some were thrown away.
         */
        private int discardOlderSubtitles(int index) {
            // Releases one subtitle read for each newly used entry; e.g. from maxAckedIndex -1,
            // index 0 allows one read and index 3 then allows three more. An empty list passes -1
            // and releases none.
            if (index >= maxAckedIndex) {
                subFlowControl.allowReads(index - maxAckedIndex);
                maxAckedIndex = index;
            }

            // Culls only once index passes 15, then keeps the 10 entries before it: index 16
            // deletes 6 and becomes 10, and maxAckedIndex shifts by the same amount to stay
            // aligned.
            if (index > MAX_SUBTITLE_BACKTRACK + 5) {
                int numToDelete = index - MAX_SUBTITLE_BACKTRACK;
                subtitles.subList(0, numToDelete).clear();
                index -= numToDelete;
                maxAckedIndex -= numToDelete;
            }
            return index;
        }

        /**
         * One queued AV frame, holding the arguments it arrived with.
         */
        private class AvFrame {
            double frameDisplayTime;
            int frameDisplaySeq, flags;
            ByteBuffer frame;

            public AvFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                this.frameDisplayTime = frameDisplayTime;
                this.frameDisplaySeq = frameDisplaySeq;
                this.frame = frame;
                this.flags = flags;
            }

            public void push(Subtitle subtitle) {
                // Sends the subtitle only when it differs from the last one sent, ahead of the
                // video frame, with flags 4 and a duplicate buffer so the stored buffer's position
                // is left untouched.
                if (subtitle != null && subtitle != lastSubtitle) {
                    lastSubtitle = subtitle;
                    // Accounts on the caller's flow control for the extra subtitle frame sent
                    // alongside the AV frames.
                    flowControl.stealReads(1);
                    vfr.receiveFrame(frameDisplayTime, frameDisplaySeq, subtitle.frame.duplicate(), 4);
                }
                vfr.receiveFrame(frameDisplayTime, frameDisplaySeq, frame, flags);
            }
        }
    }

    /**
     * Single subtitle frame ready for display.
     */
    private static class Subtitle implements Comparable<Double> {
        double frameDisplayTime;
        ByteBuffer frame;
        public Subtitle(double frameDisplayTime, ByteBuffer frame) {
            this.frameDisplayTime = frameDisplayTime;
            this.frame = frame;
        }
        /**
         * Comparing against a Double lets Collections.binarySearch take a display time as its key.
         */
        @Override
        public int compareTo(Double o) {
            return Double.compare(frameDisplayTime, o);
        }
    }
}
