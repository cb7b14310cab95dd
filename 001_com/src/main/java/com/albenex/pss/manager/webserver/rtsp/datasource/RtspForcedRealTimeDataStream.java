/*
 * Re-times frames from a source stream so they reach the listener at wall-clock pace scaled by
 * speed. Each frame's timestamp becomes an offset in seconds, queued per track, and a single pump
 * task on the shared executor emits every frame whose offset has been reached, then reschedules
 * itself for the earliest queued offset. Source end, close and pause all arrive as wake-ups of
 * that same pump, which reports playback ended or paused once it sees them. End-of-source status
 * changes are held back until the frames queued before them have been emitted.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspFrame;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspSubSourceStatusChange;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Paces the frames of a source data stream so that they are passed on in real time at the given speed, with support
 * for pausing and resuming.
 */
public class RtspForcedRealTimeDataStream implements RtspDataStream, RtspDataStreamListener, RtspResumableDataStream {
    private static final Log LOG = Log.makeLog();

    /**
     * Sentinel offsets returned by a track: NONE_PENDING means the queue is empty but more may
     * come, FINISHED means empty and stopped. Because NONE_PENDING is smaller, the minimum over
     * both tracks equals FINISHED only when both tracks are finished and empty; e.g. audio
     * finished plus video merely empty gives NONE_PENDING.
     */
    static final double STREAM_NONE_PENDING = 1e50;
    static final double STREAM_FINISHED = Double.MAX_VALUE;

    private final RtspGlobals rtsp;

    private final Track videoStream;
    private final Track audioStream;
    private final RtspDataStream src;
    private RtspDataStreamListener listener;
    private boolean forceStop;
    private boolean stopped;

    private Runnable naturalStopCallback;
    private boolean pauseRequested;
    private boolean paused;
    /**
     * System.nanoTime() when the pump entered the paused state; resume uses it to shift
     * baseNanoTime.
     */
    private long pauseTime;
    private double speed;
    /**
     * nanoTime of the first wake-up, zero until then; the send clock counts from here and is
     * shifted forward by each pause.
     */
    private long baseNanoTime;
    private double pumpFrameOffset;
    private ScheduledFuture<?> pumpFrameTask;
    /**
     * Offset requested while a pump run was already executing and could not be cancelled; that run
     * folds it into its next schedule and clears it.
     */
    private Double midPumpFrameOffset;
    /**
     * Added to every frame's timestamp-derived offset so a new sub-source continues after the
     * largest offset enqueued so far.
     */
    private double baseFrameOffset;
    private double maxFrameOffset;
    /**
     * Status-change notifications held until their frames drain, at most one per change kind; a
     * later one of the same kind replaces the earlier.
     */
    private Map<RtspSubSourceStatusChange, Runnable> statusChanges = new HashMap<>();

    public RtspForcedRealTimeDataStream(RtspGlobals rtsp, int videoClock, int audioClock, RtspDataStream src, double speed) {
        this.rtsp = rtsp;
        this.videoStream = new Track(false, videoClock);
        this.audioStream = new Track(true, audioClock);
        this.src = src;
        this.speed = speed;
    }

    @Override
    public void setListener(RtspDataStreamListener listener) {
        this.listener = listener;
        // Registering this as the source's listener starts frames flowing into the tracks, and
        // their callbacks use the outer listener, so it is set first.
        this.src.setListener(this);
    }

    @Override
    public void close() {
        src.close();
        // forceStop makes frames the source still delivers be dropped; stop(true) releases queued
        // frames and wakes the pump so it reports CLOSED.
        forceStop = true;
        videoStream.stop(true);
        audioStream.stop(true);
    }

    @Override
    public void requestSync() {
        src.requestSync();
    }

    @Override
    public void playbackStarted(RtspRange range) {
        listener.playbackStarted(range);
    }

    @Override
    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        if (!forceStop) {
            videoStream.enqueueOutputFrame(frameMeta, frame);
        }
    }

    @Override
    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        if (!forceStop) {
            audioStream.enqueueOutputFrame(frameMeta, frame);
        }
    }

    @Override
    public void playbackEnded(RtspDataStreamEndReason reason, String error, int videoTimestamp, int audioTimestamp) {
        // Keeps the source's end report to replay after the queued frames have been emitted;
        // stop(false) leaves those frames in place.
        naturalStopCallback = () -> listener.playbackEnded(reason, error, videoTimestamp, audioTimestamp);
        videoStream.stop(false);
        audioStream.stop(false);
    }

    @Override
    public void subSourceStatusChanged(
        RtspSubSourceStatusChange change,
        long paddedEndTimestamp,
        Runnable currentSourceConsumed
    ) {
        boolean deferNotification = false;

        synchronized (this) {
            // A track EOF waits while that track still has queued frames and a full EOF waits
            // while a pump is scheduled; pumpFrames delivers the stored callback once the
            // condition clears.
            switch (change) {
                case AUDIO_EOF:
                    deferNotification = !audioStream.frames.isEmpty();
                    break;

                case VIDEO_EOF:
                    deferNotification = !videoStream.frames.isEmpty();
                    break;

                case EOF:
                    deferNotification = pumpFrameTask != null;
                    break;

                default:
                    break;
            }

            if (deferNotification) {
                statusChanges.put(change, () -> {
                    listener.subSourceStatusChanged(change, paddedEndTimestamp, currentSourceConsumed);
                });
            }
        }

        if (!deferNotification) {
            listener.subSourceStatusChanged(change, paddedEndTimestamp, currentSourceConsumed);
        }
    }

    @Override
    public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start) {
        // The new sub-source's timestamps restart from where the previous one ended; e.g. if the
        // last frame sat at 12.5 s, a new frame with timestamp 0 gets offset 12.5.
        baseFrameOffset = maxFrameOffset;

        if (videoMeta != null) {
            videoStream.clock = videoMeta.clock;
        }
        if (audioMeta != null) {
            audioStream.clock = audioMeta.clock;
        }

        listener.subSourceStarted(videoMeta, audioMeta, start);
    }

    private void streamFrameEnqueued(double offset) {
        synchronized (this) {
            long nanoTime = System.nanoTime();
            // The send clock starts at the first wake-up, so offsets are measured against real
            // time elapsed since then.
            if (baseNanoTime == 0) {
                baseNanoTime = nanoTime;
            }

            double currentSendOffset = calcCurrentSendOffset(nanoTime);

            // Reschedule when there is no pump, when the pending pump targets a later offset than
            // this frame and is not yet due (so this frame would be late), or when a pause must be
            // acted on at once.
            if (
                pumpFrameTask == null ||
                (pumpFrameOffset > offset && pumpFrameOffset > currentSendOffset) ||
                pauseRequested
            ) {
                schedulePumpFrames(currentSendOffset, offset);
            }
        }
    }

    private double calcCurrentSendOffset(long nanoTime) {
        // Elapsed real time scaled by speed; e.g. 2 s elapsed at speed 2.0 gives offset 4.0.
        return (nanoTime - baseNanoTime) / 1e9 * speed;
    }

    private void schedulePumpFrames(double currentSendOffset, double nextFrameOffset) {
        // cancel(false) fails once the task has started or finished; the running pump cannot be
        // retargeted, so the offset goes to midPumpFrameOffset instead.
        if (pumpFrameTask == null || pumpFrameTask.cancel(false)) {
            pumpFrameOffset = nextFrameOffset;

            // Real delay until the frame is due in microseconds, plus one to make up for
            // truncation; e.g. next 3.0, current 2.5, speed 2 gives 250000 + 1 = 250001. A
            // negative delay (frame already due) or a pending pause runs the pump at once.
            long usToExpire = (long) (1e6 * (nextFrameOffset - currentSendOffset) / speed) + 1;
            if (usToExpire < 0 || pauseRequested) {
                usToExpire = 0;
            }

            try {
                pumpFrameTask = rtsp.executor.schedule(this::pumpFrames, usToExpire, TimeUnit.MICROSECONDS);
            } catch (Throwable t) {
                LOG.error(t, "Schedule pump failed");
            }
        } else if (midPumpFrameOffset == null) {
            // The pump is already running; remember the offset so it reschedules itself for it
            midPumpFrameOffset = nextFrameOffset;
        } else {
            // Several requests during one run keep the earliest offset.
            midPumpFrameOffset = Math.min(midPumpFrameOffset, nextFrameOffset);
        }
    }

    private void pumpFrames() {
        // Paused or stopped: clear the task and emit nothing; resume schedules a new run.
        if (paused || stopped) {
            synchronized (this) {
                pumpFrameTask = null;
            }
            return;
        }

        long nanoTime = System.nanoTime();
        double currentSendOffset = calcCurrentSendOffset(nanoTime);

        List<Runnable> listenerActions = new ArrayList<>();

        // Frames are emitted without holding this lock; each dequeue takes it briefly inside
        // getNextPlayData.
        audioStream.flushFrames(currentSendOffset);
        videoStream.flushFrames(currentSendOffset);

        synchronized (this) {
            double nextFrameOffset = getNextFrameOffset(currentSendOffset);
            // The run clears its own task before deciding what comes next, so wake-ups after this
            // block schedule a fresh one.
            pumpFrameTask = null;
            if (midPumpFrameOffset != null) {
                nextFrameOffset = Math.min(midPumpFrameOffset, nextFrameOffset);
                midPumpFrameOffset = null;
            }

            // Both tracks finished and drained: report the end exactly once, with the source's own
            // report when it ended naturally, otherwise CLOSED with timestamps from the send
            // offset, e.g. 4.0 s at clock 90000 gives 360000.
            if (nextFrameOffset == STREAM_FINISHED) {
                if (!stopped) {
                    stopped = true;
                    if (!forceStop && naturalStopCallback != null) {
                        naturalStopCallback.run();
                    } else {
                        listener.playbackEnded(
                                RtspDataStreamEndReason.CLOSED,
                                null,
                                (int) (currentSendOffset * videoStream.clock),
                                (int) (currentSendOffset * audioStream.clock));
                    }
                }
            } else if (pauseRequested) {
                // The pause takes effect after due frames were emitted; no task is scheduled, so
                // the pump stays idle until resume.
                paused = true;
                pauseTime = System.nanoTime();
                listener.playbackEnded(
                        RtspDataStreamEndReason.PAUSED,
                        null,
                        (int) (currentSendOffset * videoStream.clock),
                        (int) (currentSendOffset * audioStream.clock));
            } else if (nextFrameOffset == STREAM_NONE_PENDING) {
                // Nothing queued yet not finished: stop pumping until a frame arrives, and release
                // a held EOF.
                CollectionUtil.removeIfPresent(statusChanges, RtspSubSourceStatusChange.EOF, listenerActions::add);
            } else {
                schedulePumpFrames(currentSendOffset, nextFrameOffset);
            }

            // Track EOFs are released once their queue is empty, collected here and run after the
            // lock is dropped.
            if (audioStream.frames.isEmpty()) {
                CollectionUtil.removeIfPresent(statusChanges, RtspSubSourceStatusChange.AUDIO_EOF, listenerActions::add);
            }
            if (videoStream.frames.isEmpty()) {
                CollectionUtil.removeIfPresent(statusChanges, RtspSubSourceStatusChange.VIDEO_EOF, listenerActions::add);
            }
        }

        listenerActions.forEach(Runnable::run);
    }

    /**
     * Earliest next offset across both tracks.
     */
    private double getNextFrameOffset(double offset) {
        double nextFrameOffset = STREAM_FINISHED;

        if (audioStream != null) {
            nextFrameOffset = Math.min(nextFrameOffset, audioStream.calculateNextFrameOffset(offset));
        }
        if (videoStream != null) {
            nextFrameOffset = Math.min(nextFrameOffset, videoStream.calculateNextFrameOffset(offset));
        }

        return nextFrameOffset;
    }

    /**
     * One media track's queue of frames with offsets; all queue access synchronizes on the outer
     * stream.
     */
    class Track {
        private Queue<RtspFrame> frames = new ArrayDeque<>();
        boolean audio;
        int clock;
        boolean finished;
        boolean cancelled;

        public Track(boolean audio, int clock) {
            this.audio = audio;
            this.clock = clock;
        }

        public void start() {
            finished = false;
            cancelled = false;
        }

        public void flushFrames(double targetOffset) {
            for (RtspFrame f; (f = getNextPlayData(targetOffset)) != null;) {
                if (audio) {
                    listener.audioStreamFrame(f.meta, f.frame);
                } else {
                    listener.videoStreamFrame(f.meta, f.frame);
                }
            }
        }

        public double calculateNextFrameOffset(double targetOffset) {
            RtspFrame f = frames.peek();
            // The head frame's offset, or a sentinel when empty; the argument is not used.
            return f == null ? finished ? STREAM_FINISHED : STREAM_NONE_PENDING : f.offset;
        }

        protected void enqueueOutputFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            double offset;
            boolean noFrames;
            synchronized (RtspForcedRealTimeDataStream.this) {
                // Offset in seconds; e.g. timestamp 180000 at clock 90000 gives base + 2.0.
                offset = baseFrameOffset + (double) frameMeta.timestamp / clock;
                maxFrameOffset = Math.max(maxFrameOffset, offset);
                noFrames = frames.isEmpty();
                frames.add(new RtspFrame(offset, frameMeta, frame));
            }
            // Only a frame landing in an empty queue needs a wake-up; otherwise the existing head
            // frame already drives scheduling.
            if (noFrames) {
                streamFrameEnqueued(offset);
            }
        }

        void stop(boolean forced) {
            synchronized (RtspForcedRealTimeDataStream.this) {
                // Repeated stops do nothing, so the first caller decides whether queued frames are
                // kept.
                if (finished) {
                    return;
                }

                finished = true;

                if (forced) {
                    for (RtspFrame f : frames) {
                        // A forced stop drops queued frames, releasing each meta reference so its
                        // consumed callback can run.
                        f.meta.release();
                    }
                    frames.clear();
                }
            }
            streamFrameEnqueued(0);
        }

        private RtspFrame getNextPlayData(double targetOffset) {
            synchronized (RtspForcedRealTimeDataStream.this) {
                RtspFrame f = frames.peek();
                // Only frames whose offset has been reached are handed out.
                if (f == null || f.offset > targetOffset) {
                    return null;
                } else {
                    frames.poll();
                    return f;
                }
            }
        }
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (!paused) {
                // The pump enters the paused state on its next run, which this wake-up makes
                // immediate; frames already due are still emitted first.
                pauseRequested = true;
                streamFrameEnqueued(0);
            }
        }
    }

    @Override
    public void resume() {
        synchronized (this) {
            if (paused) {
                // Moves the clock base forward by the paused time so the send offset resumes where
                // it stopped; e.g. a 5 s pause shifts baseNanoTime by 5e9 ns.
                baseNanoTime += System.nanoTime() - pauseTime;
                pauseRequested = false;
                paused = false;
                streamFrameEnqueued(0);
            } else {
                // A pause requested but not yet applied is simply withdrawn.
                pauseRequested = false;
            }
        }
    }

    @Override
    public boolean isFlowControlled() {
        return src.isFlowControlled();
    }
}
