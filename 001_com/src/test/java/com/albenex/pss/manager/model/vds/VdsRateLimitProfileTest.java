/*
 * Checks that RateLimitEvaluator uses the rate of the first profile entry that covers the time and
 * priority. It also checks that clone makes a copy whose entries change without touching the
 * original. entry builds an every-day entry between two whole hours, and at gives epoch
 * milliseconds for half past an hour on one fixed day in the system zone.
 */
package com.albenex.pss.manager.model.vds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.albenex.pss.manager.logic.RateLimitEvaluator;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class VdsRateLimitProfileTest {

    private static VdsRateLimitProfile.Entry entry(int startHour, int endHour, int minPriority, int kbps) {
        VdsRateLimitProfile.Entry e = new VdsRateLimitProfile.Entry();
        e.daysOfWeek = 0xfe; // every day, bits 1 (Sunday) to 7 (Saturday)
        // Start and end are seconds since midnight, so 8 gives 28800 and 18 gives 64800.
        e.startTime = startHour * 3600;
        e.endTime = endHour * 3600;
        e.minPriority = minPriority;
        e.maxRateKpbs = kbps;
        return e;
    }

    private static long at(int hour) {
        // Half past the hour keeps each instant inside an entry, away from its edges.
        return LocalDateTime.of(2024, 5, 8, hour, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void theFirstEntryForTheTimeAndPriorityLimitsTheRate() {
        VdsRateLimitProfile profile = new VdsRateLimitProfile();
        profile.entries = new VdsRateLimitProfile.Entry[] { entry(8, 18, 0, 500), entry(0, 24, 0, 2000) };
        RateLimitEvaluator evaluator = new RateLimitEvaluator(null);
        evaluator.setProfile(profile);
        // At 9:30 both entries cover the time and the 8-to-18 entry, listed first, gives 500. At
        // 20:30 only the all-day entry applies, giving 2000. Kilobits per second equal bits per
        // millisecond, so the rate comes back unchanged.
        assertEquals(500, evaluator.getBitsPerMillisecond(1, at(9)));
        assertEquals(2000, evaluator.getBitsPerMillisecond(1, at(20)));
    }

    @Test
    void aCopyCanBeChangedWithoutChangingTheStoredProfile() {
        VdsRateLimitProfile profile = new VdsRateLimitProfile();
        profile.entries = new VdsRateLimitProfile.Entry[] { entry(8, 18, 0, 500) };
        VdsRateLimitProfile copy = profile.clone();
        assertEquals(profile, copy);
        // Changing the copy's entry leaves the stored one at 500 and makes the profiles unequal,
        // so clone copies each entry as well as the array.
        copy.entries[0].maxRateKpbs = 100;
        assertEquals(500, profile.entries[0].maxRateKpbs);
        assertNotEquals(profile, copy);
    }
}
