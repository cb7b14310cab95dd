package com.albenex.pss.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateUtilTest {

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
}
