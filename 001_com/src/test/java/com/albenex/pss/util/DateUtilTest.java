package com.albenex.pss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DateUtilTest {

    @AfterEach
    void realClock() {
        DateUtil.FAKE_TIME_MS = 0;
    }

    @Test
    void fakeTimeDrivesEveryClockReading() {
        DateUtil.FAKE_TIME_MS = 1700000000123L;
        assertEquals(1700000000123L, DateUtil.currentTimeMillis());
        assertEquals(new Date(1700000000123L), DateUtil.getNow());
        assertEquals(Instant.ofEpochMilli(1700000000123L), DateUtil.getInstant());
        assertEquals(LocalDate.of(2023, 11, 14), DateUtil.todayUtc());
        DateUtil.FAKE_TIME_MS = 0;
        assertTrue(Math.abs(DateUtil.currentTimeMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    void nullDatesOrderFirstAndEqualOnlyEachOther() {
        Date early = new Date(1000);
        Date late = new java.sql.Timestamp(2000);
        List<Date> dates = new ArrayList<>(Arrays.asList(late, null, early));
        dates.sort(DateUtil::compare);
        assertEquals(Arrays.asList(null, early, late), dates);
        assertTrue(DateUtil.areEqual(new Date(2000), late));
        assertTrue(DateUtil.areEqual(null, null));
        assertTrue(!DateUtil.areEqual(null, early) && DateUtil.isBefore(null, early) && DateUtil.isOnOrAfter(late, late));
        assertEquals(early, DateUtil.min(late, early));
        assertEquals(late, DateUtil.min(null, late));
    }

    @Test
    void calendarStepsKeepWallClockTimeAcrossDaylightSaving() {
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        Date beforeChange = Date.from(Instant.parse("2024-03-30T12:00:00Z")); // 12:00 GMT
        Date next = DateUtil.nDaysAfter(beforeChange, 1, london, Locale.UK);
        assertEquals(Instant.parse("2024-03-31T11:00:00Z"), next.toInstant()); // 12:00 BST
        assertEquals(Instant.parse("2024-03-30T12:00:10Z"), DateUtil.nSecondsAfter(beforeChange, 10L, london, Locale.UK).toInstant());
        assertNull(DateUtil.nDaysBefore(null, 1, london, Locale.UK));
    }

    @Test
    void parsesIsoDatesAndTimesAndRefusesOthers() {
        ZoneId paris = ZoneId.of("Europe/Paris");
        assertEquals(Instant.parse("2024-03-05T10:15:30Z"), DateUtil.parseDateTime("2024-03-05T10:15:30Z", paris));
        assertEquals(Instant.parse("2024-03-05T09:15:30Z"), DateUtil.parseDateTime("2024-03-05T10:15:30", paris));
        assertEquals(Instant.parse("2024-03-05T09:15:00Z"), DateUtil.parseDateTime("2024-03-05 10:15", paris));
        assertEquals(Instant.parse("2024-03-04T23:00:00Z"), DateUtil.parseDateTime("2024-03-05", paris));
        assertNull(DateUtil.parseDateTime("05/03/2024", paris));
        assertNull(DateUtil.parseDateTime("", paris));
        assertEquals(LocalDate.of(2024, 3, 5), DateUtil.parseDate(" 2024-03-05 "));
        assertNull(DateUtil.parseDate("2024-03-05T10:15:30Z"));
        assertEquals(LocalDate.of(2024, 3, 5), DateUtil.parseDate("2024-03-05T10:15:30Z", true));
    }

    @Test
    void reportPeriodsRunFromTheReportTime() {
        LocalDate day = LocalDate.of(2024, 3, 5);
        ZoneId zone = ZoneId.systemDefault();
        assertEquals(day.atTime(6, 0).atZone(zone).toInstant(), DateUtil.fromServerLocalDateWithTime(day, LocalTime.of(6, 0)).toInstant());
        assertEquals(day.plusDays(1).atTime(6, 0).atZone(zone).toInstant().minusNanos(1).toEpochMilli(),
                DateUtil.fromServerLocalEndDateWithTime(day, LocalTime.of(6, 0)).getTime());
        assertEquals(day, DateUtil.toServerLocalDate(DateUtil.fromServerLocalDate(day)));
        assertEquals(day, DateUtil.utcMidnightDateToLocalDate(DateUtil.localDateToUtcMidnightDate(day)));
        assertEquals(LocalDate.of(2024, 3, 5).atStartOfDay(ZoneOffset.UTC).toInstant(), DateUtil.localDateToUtcMidnightDate(day).toInstant());
        assertEquals(29, DateUtil.getLastDayOfMonth(2, DateUtil.LEAP_YEAR));
    }

    @Test
    void durationsConvertByUnitAndRead() {
        ChronoUnit weeks = DateUtil.getChronoUnitsFromString(ChronoUnit.WEEKS.toString());
        assertEquals(ChronoUnit.WEEKS, weeks);
        assertEquals(ChronoUnit.DAYS, DateUtil.getChronoUnitsFromString("DAYS"));
        Duration twoWeeks = DateUtil.getExactDuration(2, weeks);
        assertEquals(Duration.ofDays(14), twoWeeks);
        assertEquals(2, DateUtil.getDurationAsLong(twoWeeks, weeks));
        assertEquals(336, DateUtil.getDurationAsLong(twoWeeks, ChronoUnit.HOURS));
        assertEquals("1 day, 1 hour, 1 minute and 1 second", DateUtil.secondsToString(90061));
        assertEquals("2 hours", DateUtil.durationToString(Duration.ofHours(2)));
        assertEquals("0 seconds", DateUtil.secondsToString(0));
    }

    @Test
    void sharedFormatFormatsInEachThreadsOwnCopy() throws Exception {
        DateUtil.ThreadsafeSimpleDateFormat f = new DateUtil.ThreadsafeSimpleDateFormat("yyyyMMdd-HHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date(1700000000123L);
        String[] other = new String[1];
        Thread t = new Thread(() -> other[0] = f.format(d));
        t.start();
        t.join();
        assertEquals("20231114-221320", f.format(d));
        assertEquals("20231114-221320", other[0]);
        assertEquals(new Date(1700000000000L), f.parse("20231114-221320"));
    }
}
