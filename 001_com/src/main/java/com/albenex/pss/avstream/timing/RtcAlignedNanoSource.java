package com.albenex.pss.avstream.timing;

import com.albenex.pss.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Nanosecond clock anchored to the wall clock at creation; about once a second it compares against
 * the wall clock and slews gradually, or reports lost sync on a jump.
 */
public class RtcAlignedNanoSource implements StreamNanoSource {

    private static final Log LOG = Log.makeLog();

    /**
     * 2^30 ns, about 1.074 s; the power of two lets the slew math use a shift of 30.
     */
    private static final long CHECK_INTERVAL_NANOS = 1024L * 1024 * 1024; // 1/sec (ish)
    private static final long IGNORE_DISCREPANCY_NANOS = 16_000_000L; // just under 1 frame @ 60hz or 59.97hz.  a little small for 50hz PAL but that is OK.
    private static final long MAX_DISCREPANCY_NANOS = 1000_000_000; // beyond this, synchronization is considered lost
    private static final long MAX_ADJUST_PER_INTERVAL = 1000_000; // never adjust more than 1/1000th.  No huge jumps in timestamps (because RTC went wrong).

    private static StreamNanoSource instance = new RtcAlignedNanoSource();    //the singelton instance
    private final long epochRtcMillis;
    private volatile long nextCheckNanos;
    private Adjust adjust = new Adjust();
    private AtomicBoolean adjusting = new AtomicBoolean();

    private static class Adjust {
        String syncLostMessage;
        long epochNanos, slewStart, slew, nextEpochNanos;

        /**
         * Elapsed nanos since the epoch plus a slew share growing linearly over one check
         * interval, then held at the full slew.
         */
        long getResult(long nanos) throws StreamSynchronizationLost {
            if (syncLostMessage != null) {
                throw new StreamSynchronizationLost(syncLostMessage);
            }
            long result = nanos - epochNanos;
            if (slew != 0) {
                long timePassed = Math.min(nanos - slewStart, CHECK_INTERVAL_NANOS);
                // Shift by 30 divides by CHECK_INTERVAL_NANOS; with slew -1,000,000 and half an
                // interval passed this adds -500,000 ns.
                result += (timePassed * slew) >> 30;
            }
            return result;
        }

        public long nanosToCurrentTimeMillis(long nanos, long epochRtcMillis) throws StreamSynchronizationLost {
            if (syncLostMessage != null) {
                throw new StreamSynchronizationLost(syncLostMessage);
            }
            return nanos / 1000000 + epochRtcMillis;
        }
    }

    RtcAlignedNanoSource() {
        final long rtc = System.currentTimeMillis();
        final long nanos = System.nanoTime();
        this.epochRtcMillis = rtc;
        // The first drift check runs one interval after creation.
        this.nextCheckNanos = nanos + CHECK_INTERVAL_NANOS;
        this.adjust = new Adjust();
        this.adjust.epochNanos = nanos;
        this.adjust.nextEpochNanos = nanos;
    }

    /**
     * Computes nanoTime to RTC, detects changes in RTC, adjusts epoch if RTC has
     * become wacky
     *
     * @throws StreamSynchronizationLost
     */
    @Override
    public long nanoTime() throws StreamSynchronizationLost {
        final long nanos = System.nanoTime();
        // The compareAndSet lets only one thread run the check; others continue with the current
        // adjustment.
        if (nanos - nextCheckNanos > 0 && adjusting.compareAndSet(false, true)) {
            try {
                final long nowRtcMillis = System.currentTimeMillis();
                // The gap between the two nanoTime reads bounds how stale the RTC reading can be
                // and widens the tolerances in checkSync.
                final long nanosAfter = System.nanoTime();
                checkSync(nanos, nanosAfter - nanos, nowRtcMillis);
                nextCheckNanos = nanosAfter + CHECK_INTERVAL_NANOS;
            } finally {
                adjusting.set(false);
            }
        }

        // adjust is replaced whole by checkSync, so each read sees one consistent set of values.
        return adjust.getResult(nanos);
    }

    @Override
    public long nanosToCurrentTimeMillis(long nanos) throws StreamSynchronizationLost {
        return adjust.nanosToCurrentTimeMillis(nanos, epochRtcMillis);
    }

    @Override
    public long currentTimeMillis() throws StreamSynchronizationLost {
        return adjust.nanosToCurrentTimeMillis(nanoTime(), epochRtcMillis);
    }

    /**
     * Builds a new Adjust rather than mutating the current one, so readers never see it half
     * updated.
     */
    private void checkSync(final long nanoTime, final long nanoAccuracy, final long nowRtcMillis) {

        final long epochNanos = adjust.nextEpochNanos;
        final long lastSlew = adjust.slew;
        final Adjust newAdjust = new Adjust();
        newAdjust.epochNanos = epochNanos;
        // Where nanoTime should be if it ran exactly with the wall clock since the epoch.
        final long expectedNanoTime = epochNanos + (nowRtcMillis - epochRtcMillis) * 1000000;
        final long discrepancy = nanoTime - expectedNanoTime;
        final long discrepancySize = Math.abs(discrepancy);
        if (discrepancySize > MAX_DISCREPANCY_NANOS + nanoAccuracy) {
            // chaos !!!
            instance = new RtcAlignedNanoSource(); //singelton start new

            newAdjust.syncLostMessage = String.format("RTC jumped by %.1fs", -(discrepancy / 1E9));
            LOG.info("%s. Stream synchronization lost; streams resetting %s %s %s", newAdjust.syncLostMessage, epochNanos / 1000000, nanoTime / 1000000, nowRtcMillis - epochRtcMillis);
        } else if (discrepancySize < IGNORE_DISCREPANCY_NANOS + nanoAccuracy) {
            // minor discrepancy, don't slew
            if (0 != lastSlew) {
                // only mention that it is back if it was not before
                LOG.info("RTC discrepancy is %.1fms.  No correction required.", discrepancy / 1E6);
            }
            newAdjust.nextEpochNanos = epochNanos;
        } else {
            // our nanotime drifted and we are going to have to adjust, by at most MAX_ADJUST_PER_INTERVAL
            final long adjustEpoch = Long.signum(discrepancy) * Math.min(MAX_ADJUST_PER_INTERVAL, discrepancySize - nanoAccuracy);
            newAdjust.nextEpochNanos = epochNanos + adjustEpoch;
            newAdjust.slewStart = nanoTime;
            // The slew applies the negative of the epoch shift to readings over the next interval,
            // so the result moves smoothly instead of jumping.
            newAdjust.slew = -adjustEpoch;
            if (newAdjust.slew != lastSlew) {
                // only mention that it is slewing if it was not before
                LOG.info("RTC discrepancy is %.1fms.  Slewing stream clocks by %.1fms/sec", discrepancy / 1E6, newAdjust.slew / 1E6);
            }
        }
        this.adjust = newAdjust;
    }

    public static StreamNanoSource getNewSource() {
        return instance;
    }
}
