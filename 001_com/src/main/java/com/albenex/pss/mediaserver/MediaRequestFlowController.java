/*
 * Grants frame reads to separate video and audio channels. In FULL_SPEED each committed input
 * frame immediately permits a read. When a fast-start time is given, the controller starts
 * THROTTLED: frames whose timestamp lies past a moving cutoff are parked in a 64-slot ring, and a
 * task scheduled by start() advances the cutoff every 200 ms and releases one slot per tick.
 * dispose() moves to STOPPED and cancels that task; calling start() again after that schedules
 * nothing.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaRequestFlowController {

    private static final int NUM_SLOTS = 64;
    private static final int EXTEND_INTERVAL_MS = 200;

    private enum State {
        FULL_SPEED,
        THROTTLED,
        STOPPED,
    }

    static class Channel {
        ReadFrameFlowControl flowControl;
        /**
         * Ring of deferred read counts; the slot at nextSlotIndex is the one released on the next
         * tick.
         */
        int[] suppressedReadsBySlot = new int[NUM_SLOTS];
        int forceFastFrameCount;

        Channel(int permittedReadCount, int forceFastFrameCount) {
            this.flowControl = new ReadFrameFlowControl(permittedReadCount);
            this.forceFastFrameCount = forceFastFrameCount;
        }
    }

    private final ScheduledExecutorService executor;
    private final Channel video;
    private final Channel audio;

    private State state = State.FULL_SPEED;
    private double cutoffTime;
    private double cutoffIncrement;
    private int nextSlotIndex;
    private ScheduledFuture<?> extendTask;

    MediaRequestFlowController(ScheduledExecutorService executor, Double explicitClientFlowControlFastStartTime, Double throttleAdvanceRate) {
        this.executor = executor;
        // Video starts with 40 permitted reads and audio with 80. A fast-start time of 2.5 seconds
        // lets the first 50 video frames through without throttling.
        this.video = new Channel(40, explicitClientFlowControlFastStartTime != null ? (int) (explicitClientFlowControlFastStartTime * 20.0) : 0);
        this.audio = new Channel(80, 0);
        if (explicitClientFlowControlFastStartTime != null) {
            this.cutoffTime = explicitClientFlowControlFastStartTime;
            // The cutoff moves by rate × 0.2 s per tick; with the default rate of 1.1 that is 0.22
            // s per 200 ms, slightly ahead of real time.
            this.cutoffIncrement = (throttleAdvanceRate != null ? throttleAdvanceRate : 1.1) * (double) EXTEND_INTERVAL_MS / 1000;
            this.state = State.THROTTLED;
        }
    }

    synchronized void start() {
        if (state == State.THROTTLED && extendTask == null) {
            // Schedules only when throttled and not already scheduled, so repeated calls keep one
            // task; the first advance comes 200 ms after start.
            extendTask = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    synchronized (MediaRequestFlowController.this) {
                        // Re-checked under the lock so a tick that runs after dispose() changes
                        // nothing.
                        if (state == State.THROTTLED) {
                            advanceCutoffTime();
                        }
                    }
                }
            }, EXTEND_INTERVAL_MS, EXTEND_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void dispose() {
        state = State.STOPPED;
        cutoffTime = 0;
        if (extendTask != null) {
            extendTask.cancel(true);
            extendTask = null;
        }
    }

    ReadFrameFlowControl getFlowControl(boolean isAudio) {
        return getChannel(isAudio).flowControl;
    }

    /**
     * Runs under the controller's lock from the scheduled task. The cutoff is raised before the
     * current slot is released, then the ring index moves on.
     */
    private void advanceCutoffTime() {
        cutoffTime += cutoffIncrement;
        allowReadsForCurrentSlot(video);
        allowReadsForCurrentSlot(audio);
        nextSlotIndex = (nextSlotIndex + 1) % NUM_SLOTS;
    }

    private void allowReadsForCurrentSlot(Channel channel) {
        int suppressedReads = channel.suppressedReadsBySlot[nextSlotIndex];
        if (suppressedReads > 0) {
            channel.suppressedReadsBySlot[nextSlotIndex] = 0;
            channel.flowControl.allowReads(suppressedReads);
        }
    }

    void inputFramesCommitted(double timeStamp, boolean isAudio, int inputFrameCount) {
        Channel channel = getChannel(isAudio);
        if (state != State.FULL_SPEED) {
            synchronized (this) {
                if (channel.forceFastFrameCount > 0) {
                    channel.forceFastFrameCount--;
                } else if (timeStamp > cutoffTime) {
                    // Defer the reads to the slot released once the cutoff has advanced past this timestamp
                    double timePastCutoff = timeStamp - cutoffTime;
                    // Example: cutoff 10.0, increment 0.22, timestamp 10.5 gives 0.5 / 0.22 =
                    // 2.27, so offset 2. With nextSlotIndex 5 the reads go to slot 7, released on
                    // the third tick, when the cutoff reaches 10.66. The cap of 63 means even
                    // far-future frames are released within 64 ticks.
                    int slotIndex = Math.min(NUM_SLOTS - 1, (int) (timePastCutoff / cutoffIncrement));
                    slotIndex = (slotIndex + nextSlotIndex) % channel.suppressedReadsBySlot.length;
                    channel.suppressedReadsBySlot[slotIndex] += inputFrameCount;
                    return;
                }
            }
        }
        // Reached at full speed, during forced fast frames, or when the timestamp is at or before
        // the cutoff.
        channel.flowControl.allowReads(inputFrameCount);
    }

    private Channel getChannel(boolean isAudio) {
        return isAudio ? audio : video;
    }
}
