package com.albenex.pss.avstream.timing;

import com.albenex.pss.util.Log;

import java.util.Arrays;

/*
 * Synchronizes a stream with the RTC
 */
public class RtcAlignedTimestampConditioner implements StreamTimestampConditioner {
    private static final Log LOG = Log.makeLog();

    /**
     * 5 ms in nanoseconds; discrepancy must exceed this before starting an adjustment.
     */
    private static final long ADJUST_THRESHOLD = 5000000; // wait 5ms jitter before adjusting
    /**
     * Once adjusting, a smaller 1 ms dead zone keeps the correction going.
     */
    private static final long CONTINUE_ADJUST_THRESHOLD = 1000000; // shifting slowly
    private static final double ADJUST_OVER_INTERVALS_SECS = 20; // try to adjust over 20 seconds
    private static final int MAX_DISCREPANCY_SAMPLE_COUNT = 250;
    private static final int MIN_STEP_AUDIO_MS = 25; // audio steps instead of slewing, and only past this discrepancy

    private final StreamGroupTimestampConditioner group;
    private final StreamNanoSource nanoSource;
    private final String name;
    private final int clock;
    /*
     * Time between reference clock when the stream was reset (connected) and the
     * first frame being delivered. Used to set stream epoch.
     */
    final int initialLatencyMs;
    /*
     * Amount of time, once the initial latency is accounted for, expected to pass
     * between the stream epoch (i.e. clock 0) and the first frame being delivered
     * that we'll label as clock 0.
     */
    final int latencyMs;
    /**
     * Audio steps at 25 ms or more rather than slewing; video has 0 and slews.
     */
    final int minStepMs; // 0 = slew
    long epochNanoTime;
    private double clockToNanos;
    private double nanosToClock;
    private long[] discrepancies = new long[MAX_DISCREPANCY_SAMPLE_COUNT];
    private int discrepancyCount;
    private long startAdjustThresholdNanos;
    private long adjustmentNanos;
    // keeping the slew amount as an interpolated value (adjustmentNanos) ensures we
    // don't introduce differences between timestamps calculated along the same timeframe.
    private long adjustment; // clock
    private long adjustmentPerFrame;
    private long lastAdjustmentTime;
    private long lastReportedTimestamp = -1;

    public RtcAlignedTimestampConditioner(String name, StreamGroupTimestampConditioner group, int clock, int initialLatencyMs, int latencyMs, boolean audio) {
        this.name = name;
        this.group = group;
        this.nanoSource = group.nanoSource;
        this.clock = clock;
        // For a 90000 Hz clock, one tick is about 11,111 ns.
        this.clockToNanos = 1e9 / clock;
        this.nanosToClock = 1 / clockToNanos;
        this.initialLatencyMs = initialLatencyMs;
        this.latencyMs = latencyMs;
        this.minStepMs = audio ? MIN_STEP_AUDIO_MS : 0;
        startAdjustThresholdNanos = Math.max(ADJUST_THRESHOLD, minStepMs * 1_000_000L);
        group.add(this); // for epoch creation and reset.
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * First frame, preset timestamp
     *
     * @throws StreamSynchronizationLost
     */
    @Override
    public synchronized long getUnsyncedInitialFrameTimestamp() throws StreamSynchronizationLost {
        final long nowNanos = nanoSource.nanoTime();
        // The first stream to deliver a frame fixes the epoch for the whole group.
        if (!group.started) {
            group.start(nowNanos, 0, this);
            return 0; // the first frame is always clock 0
        }
        final var nanosSinceStreamEpoch = nowNanos - epochNanoTime;
        return (long) (nanosToClock * nanosSinceStreamEpoch);
    }

    @Override
    public synchronized long getFrameTimestamp(long reportedTimestamp) throws StreamSynchronizationLost, DiscardOutOfSequenceFrame {
        final long nowNanos = nanoSource.nanoTime();
        if (!group.started) {
            // Converts the reported clock to ms for the group start; at 90000 Hz, 180000 ticks
            // gives 2000 ms.
            group.start(nowNanos, reportedTimestamp * 1000 / clock, this);
        }
        final long expectedNanos = epochNanoTime + (long) (reportedTimestamp * clockToNanos);
        recordJitter(nowNanos, expectedNanos);
        return adjust(reportedTimestamp);
    }

    private void recordJitter(long nowNanos, long expectedNanos) {
        final long discrepancy = nowNanos - expectedNanos;
        // Samples fill a fixed 250-entry window; analysis runs only when it is full, then the
        // window restarts.
        discrepancies[discrepancyCount++] = discrepancy;
        if (discrepancyCount == MAX_DISCREPANCY_SAMPLE_COUNT) {
            analyze(nowNanos);
            discrepancyCount = 0;
        }
    }

    private long adjust(long timestamp) throws DiscardOutOfSequenceFrame {
        if (adjustmentPerFrame != 0) {
            // only update the adjustment while slewing
            adjustmentNanos += adjustmentPerFrame;
            adjustment = (long) (adjustmentNanos * nanosToClock);
        }
        long result = adjustment + timestamp;
        // Timestamps must strictly increase; an adjustment that would make a frame repeat or go
        // back drops the frame instead.
        if (result <= lastReportedTimestamp) {
            throw new DiscardOutOfSequenceFrame();
        }
        this.lastReportedTimestamp = result;
        return result;
    }

    private void analyze(long nowNanos) {
        assert discrepancyCount == MAX_DISCREPANCY_SAMPLE_COUNT;
        // just trim off the jitter instead of calculating std dev
        Arrays.sort(discrepancies);
        // Index 5, the 2nd percentile, so the earliest 2% are discarded as jitter.
        long tooEarlyAmount = Math.max(0, -discrepancies[MAX_DISCREPANCY_SAMPLE_COUNT / 50]);
        long tooLateRaw = Math.max(0, discrepancies[MAX_DISCREPANCY_SAMPLE_COUNT / 50]);
        // The spread from the 2nd to the 80th percentile is subtracted, so late correction fires
        // only when even the early frames are late beyond normal jitter.
        long tooLateJitter = discrepancies[MAX_DISCREPANCY_SAMPLE_COUNT * 4 / 5] -
                discrepancies[MAX_DISCREPANCY_SAMPLE_COUNT / 50];
        long tooLateAmount = Math.max(0, tooLateRaw - tooLateJitter);

        final long adjustAmount;
        // only if we exceed the necessary threshold do we make an adjustment. This is
        // the "dead zone"
        long adjustThreshold = adjustmentPerFrame == 0 ? startAdjustThresholdNanos : CONTINUE_ADJUST_THRESHOLD;
        if (tooEarlyAmount > adjustThreshold) {
            // too early "amount" is negative
            adjustAmount = -tooEarlyAmount;
        } else if (tooLateAmount > adjustThreshold) {
            adjustAmount = tooLateAmount;
        } else {
            adjustAmount = 0;
        }
        // Slewing stops unless this window restarts it.
        adjustmentPerFrame = 0;
        if (adjustAmount != 0) {
            // we are in adjustment mode (current or new)
            if (minStepMs > 0) {
                LOG.info("%s: Stepping stream by %.3fms", name, adjustAmount / 1e6);
                adjustmentNanos += adjustAmount;
                // Shifting the epoch too keeps later expected-time measurements consistent with
                // the corrected timestamps.
                epochNanoTime += adjustAmount;
            } else if (lastAdjustmentTime != 0) {
                // slew over the next window by a share of the amount proportional to the time
                // since the last adjustment, capped at twenty seconds' worth
                double secsSinceLastAdjustment = (nowNanos - lastAdjustmentTime) * 1e-9;
                long adjustInNextWindowAmount = (long) (adjustAmount *
                        Math.min(ADJUST_OVER_INTERVALS_SECS, secsSinceLastAdjustment) * 0.05);
                LOG.info("%s: Slewing stream clock by %.3f/%.3fms", name, adjustInNextWindowAmount / 1e6,
                        adjustAmount / 1e6);
                // Spread across the next 250 frames; the remainder is applied at once so nothing
                // is lost to integer division.
                adjustmentPerFrame = adjustInNextWindowAmount / MAX_DISCREPANCY_SAMPLE_COUNT;
                adjustmentNanos += adjustInNextWindowAmount % MAX_DISCREPANCY_SAMPLE_COUNT;
                epochNanoTime += adjustInNextWindowAmount;
            }
            // update adjustment now, in case we don't get a frame until the next adjustment
            // window,
            // in which case we don't want to wait until that window to report our new
            // adjustment
            this.adjustment = (long) (adjustmentNanos * nanosToClock);
        }
        this.lastAdjustmentTime = nowNanos;
    }
}
