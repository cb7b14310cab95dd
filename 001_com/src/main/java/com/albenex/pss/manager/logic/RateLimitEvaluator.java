/*
 * Holds the current bandwidth profile and answers, for a priority and a millisecond timestamp, the
 * rate cap from the first matching profile entry. setProfile decides whether the profile limits
 * anything at all and resets the cache. getBitsPerMillisecond reuses the last matched entry until
 * the priority changes or the next whole minute passes, and only then rescans the entries. A rate
 * in kbit/s equals bits per millisecond, so maxRateKpbs is returned without conversion.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.Calendar;

/**
 * Works out the bandwidth limit that applies for a given priority and time,
 * based on the configured rate limit profile.
 */
public class RateLimitEvaluator {
    private static final Log LOG = Log.makeLog();

    private final String logAs;

    private VdsRateLimitProfile profile = null;
    private boolean configured;
    private int cachedPriority;
    private VdsRateLimitProfile.Entry cachedEntry;
    private long cacheValidUntil;

    public RateLimitEvaluator(String logAs) {
        this.logAs = logAs;
    }

    /**
     * @return whether any rate is limited
     */
    public boolean limiting() {
        return profile != null;
    }

    /**
     * Updates the profile
     */
    public void setProfile(VdsRateLimitProfile profile) {
        // A missing or empty entry list, or a single entry capped at Integer.MAX_VALUE, counts as
        // no limit, so profile is left null.
        if (profile == null || profile.entries == null || profile.entries.length == 0 ||
                (profile.entries.length == 1 && profile.entries[0].maxRateKpbs == Integer.MAX_VALUE)) {
            // Logs only on the first call or when switching between limited and unlimited, so
            // repeated identical updates stay quiet.
            if (logAs != null && (!configured || this.profile != null))
                LOG.info("%s No bandwidth rule configured", logAs);

            this.profile = null;
        } else {
            if (logAs != null && (!configured || this.profile == null))
                LOG.info("%s Configured bandwidth rule", logAs);

            this.profile = profile;
        }

        this.configured = true;
        // Zeroing cacheValidUntil makes the next getBitsPerMillisecond call with a positive time
        // rescan the new entries.
        flushCache();
    }

    /**
     * @return maximum bandwidth in bits per millisecond
     */
    public int getBitsPerMillisecond(int priority, long now) {
        if (profile == null) {
            return Integer.MAX_VALUE;
        }

        if (priority != cachedPriority || cacheValidUntil < now) {
            cachedPriority = priority;
            // Example: now=125000 gives (184999/60000)*60000 = 180000; an exact boundary such as
            // 120000 stays 120000 and expires one millisecond later.
            cacheValidUntil = ((now + 59999) / 60000) * 60000; // ceiling to the nearest minute
            VdsRateLimitProfile.Entry newEntry = findEntryForPriorityAndTime(priority, now);
            // Logging happens only when the matched entry actually changes, not on every minute's
            // recomputation.
            if (!ObjectUtil.areEqual(newEntry, cachedEntry)) {
                cachedEntry = newEntry;
                if (logAs != null) {
                    if (newEntry == null)
                        LOG.info("%s Rate limit does not apply", logAs);
                    else
                        LOG.info("%s Rate limiting to %skbit/s [%x,%02d:%02d->%02d:%02d]",
                                logAs, newEntry.maxRateKpbs,
                                newEntry.daysOfWeek,
                                newEntry.startTime / 3600, (newEntry.startTime / 60) % 60,
                                newEntry.endTime / 3600, (newEntry.endTime / 60) % 60);
                }
            }
        }
        // The floor of 1 keeps a zero or negative configured rate from producing a non-positive
        // cap.
        return Math.max(1, cachedEntry == null ? Integer.MAX_VALUE : cachedEntry.maxRateKpbs);
    }

    private VdsRateLimitProfile.Entry findEntryForPriorityAndTime(int priority, long now) {
        if (profile == null || profile.entries == null)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Seconds since local midnight in the default time zone, compared against entry start and
        // end times.
        int secondOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so bits 1 to 7 of daysOfWeek are
        // tested.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // The first entry that passes every check wins, so entry order decides overlaps.
        for (VdsRateLimitProfile.Entry e : profile.entries) {
            if (priority < e.minPriority)
                continue;

            if (((1 << dayOfWeek) & e.daysOfWeek) == 0)
                continue;

            // startTime is inclusive and endTime exclusive; an entry whose start is after its end
            // matches no second of the day.
            if (secondOfDay < e.startTime || secondOfDay >= e.endTime)
                continue;

            return e;
        }

        return null;
    }

    private void flushCache() {
        cacheValidUntil = 0;
    }
}
