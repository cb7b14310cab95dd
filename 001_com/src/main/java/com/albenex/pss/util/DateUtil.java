package com.albenex.pss.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's clock and its date helpers. Every "now" of the server comes from here, so that a
 * test can fix the clock through FAKE_TIME_MS; the server itself never sets it.
 */
public class DateUtil
{
    /** When not 0, the clock reads this time (ms since the epoch) instead of the system clock. Only tests set it. */
    public static volatile long FAKE_TIME_MS = 0;

    /** A leap year, for month lengths that must allow for 29 February. */
    public static final int LEAP_YEAR = 2000;

    /**
     * Seconds and milliseconds are optional, so "2024-03-05 10:15" and "2024-03-05 10:15:30.250"
     * both parse. Milliseconds need exactly three digits.
     */
    private static final DateTimeFormatter LOCAL_DATE_TIME_SPACE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss][.SSS]");

    // ---- the clock

    public static long currentTimeMillis()
    {
        // The volatile field is read once, so a test changing it between the check and the return
        // cannot mix two clocks.
        long fake = FAKE_TIME_MS;
        // 0 means no fake time, so the epoch itself cannot be set as the fake time.
        return fake != 0 ? fake : System.currentTimeMillis();
    }

    public static Date getNow()
    {
        return new Date(currentTimeMillis());
    }

    public static Instant getInstant()
    {
        long fake = FAKE_TIME_MS;
        // Instant.now() may carry sub-millisecond precision, unlike getInstantMs.
        return fake != 0 ? Instant.ofEpochMilli(fake) : Instant.now();
    }

    /** The clock's instant with millisecond precision, as a Date would hold it. */
    public static Instant getInstantMs()
    {
        return Instant.ofEpochMilli(currentTimeMillis());
    }

    public static LocalDate getLocalDate()
    {
        // The JVM default zone is read on every call, so changing the default time zone changes
        // the result.
        return LocalDate.ofInstant(getInstant(), ZoneId.systemDefault());
    }

    public static LocalDate getToday()
    {
        return getLocalDate();
    }

    public static LocalDateTime getLocalDateTime()
    {
        return LocalDateTime.ofInstant(getInstant(), ZoneId.systemDefault());
    }

    public static LocalDate todayUtc()
    {
        // This can differ from getLocalDate near midnight. At 23:30 in a zone at UTC-5, it is
        // already the next day in UTC.
        return LocalDate.ofInstant(getInstant(), ZoneOffset.UTC);
    }

    public static Date startOfToday()
    {
        return startOfDay(getNow());
    }

    // ---- comparisons; a null date is earlier than any other and equal only to null

    public static boolean areEqual(Date d1, Date d2)
    {
        if (d1 == null || d2 == null)
            return d1 == d2;
        // Milliseconds are compared rather than using Date.equals, so Date subclasses with the
        // same time count as equal.
        return d1.getTime() == d2.getTime();
    }

    public static int compare(Date d1, Date d2)
    {
        if (d1 == null || d2 == null)
            return d1 == d2 ? 0 : (d1 == null ? -1 : 1);
        return Long.compare(d1.getTime(), d2.getTime());
    }

    public static boolean isAfter(Date d1, Date d2)
    {
        return compare(d1, d2) > 0;
    }

    public static boolean isBefore(Date d1, Date d2)
    {
        return compare(d1, d2) < 0;
    }

    public static boolean isOnOrAfter(Date d1, Date d2)
    {
        return compare(d1, d2) >= 0;
    }

    public static boolean isOnOrBefore(Date d1, Date d2)
    {
        return compare(d1, d2) <= 0;
    }

    /** The earlier of the two; a null is ignored. */
    public static Date min(Date d1, Date d2)
    {
        if (d1 == null)
            return d2;
        if (d2 == null)
            return d1;
        // On a tie, d1 is returned.
        return d2.getTime() < d1.getTime() ? d2 : d1;
    }

    public static Date copy(Date d)
    {
        return d == null ? null : new Date(d.getTime());
    }

    public static Date toDate(Instant instant)
    {
        return instant == null ? null : Date.from(instant);
    }

    public static Date truncateMilliseconds(Date d)
    {
        // floorMod keeps dates before 1970 right: -1500 ms becomes -2000, not -1000.
        return d == null ? null : new Date(d.getTime() - Math.floorMod(d.getTime(), 1000L));
    }

    public static Date plusMillis(Date d, long millis)
    {
        return d == null ? null : new Date(d.getTime() + millis);
    }

    public static long secondsElapsed(Date start, Date end)
    {
        // Integer division truncates toward zero: 1999 ms is 1 second and -1999 ms is -1. A null
        // date throws.
        return (end.getTime() - start.getTime()) / 1000;
    }

    public static int daysUntil(LocalDate start, LocalDate end)
    {
        // The result is negative when end is before start. toIntExact throws ArithmeticException
        // beyond int range.
        return Math.toIntExact(ChronoUnit.DAYS.between(start, end));
    }

    // ---- calendar arithmetic in the given zone, so that days, months and years keep the wall-clock time

    private static Date add(Date d, int field, long amount, TimeZone tz, Locale locale)
    {
        if (d == null)
            return null;
        // Seconds are added as plain milliseconds, so a DST change does not shift them. Overflow
        // throws ArithmeticException.
        if (field == Calendar.SECOND)
            return new Date(Math.addExact(d.getTime(), Math.multiplyExact(amount, 1000L)));
        Calendar cal = Calendar.getInstance(tz, locale);
        cal.setTime(d);
        // Calendar.add takes an int, so toIntExact makes larger amounts throw rather than wrap. A
        // month step from 31 January lands on the last day of February (28 or 29).
        cal.add(field, Math.toIntExact(amount));
        return cal.getTime();
    }

    public static Date nSecondsAfter(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.SECOND, n, tz, locale);
    }

    public static Date nSecondsBefore(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.SECOND, -n, tz, locale);
    }

    public static Date nMinutesAfter(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.MINUTE, n, tz, locale);
    }

    public static Date nHoursAfter(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.HOUR_OF_DAY, n, tz, locale);
    }

    public static Date nDaysAfter(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.DAY_OF_MONTH, n, tz, locale);
    }

    public static Date nDaysBefore(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.DAY_OF_MONTH, -n, tz, locale);
    }

    public static Date nMonthsAfter(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.MONTH, n, tz, locale);
    }

    public static Date nYearsAfter(Date d, long n, TimeZone tz, Locale locale)
    {
        return add(d, Calendar.YEAR, n, tz, locale);
    }

    /** Midnight at the start of the day of d in the server's zone. */
    public static Date startOfDay(Date d)
    {
        // On a day whose midnight falls in a DST gap, this is the first valid time of that day,
        // e.g. 01:00.
        return fromServerLocalDate(toServerLocalDate(d));
    }

    /** Midnight at the start of the day after the day of d in the server's zone. */
    public static Date startOfNextDay(Date d)
    {
        return fromServerLocalDate(toServerLocalDate(d).plusDays(1));
    }

    /** @param month 1 to 12 */
    public static int getLastDayOfMonth(int month, int year)
    {
        // YearMonth.of throws DateTimeException for a month outside 1 to 12. (2, 2000) gives 29
        // and (2, 1900) gives 28.
        return YearMonth.of(year, month).lengthOfMonth();
    }

    // ---- server-local and UTC dates

    public static LocalDate toServerLocalDate(Date d)
    {
        return d == null ? null : LocalDate.ofInstant(d.toInstant(), ZoneId.systemDefault());
    }

    public static Date fromServerLocalDate(LocalDate date)
    {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The date at the given time of day in the server's zone; a null time is the start of the day. */
    public static Date fromServerLocalDateWithTime(LocalDate date, LocalTime time)
    {
        if (date == null)
            return null;
        if (time == null)
            return fromServerLocalDate(date);
        // A time inside a DST gap moves forward by the length of the gap. In an overlap, the
        // earlier offset is used.
        return Date.from(date.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The end of a period whose days run from the given time to the same time next day: the last
     * moment before that time on the day after endDate (with 00:00, the end of endDate).
     */
    public static Date fromServerLocalEndDateWithTime(LocalDate endDate, LocalTime time)
    {
        if (endDate == null)
            return null;
        LocalTime t = time == null ? LocalTime.MIDNIGHT : time;
        // For example, 31 March with 06:00 gives 1 April 05:59:59.999999999. Date keeps only
        // milliseconds, so the result is 05:59:59.999.
        return Date.from(endDate.plusDays(1).atTime(t).minusNanos(1).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate utcMidnightDateToLocalDate(Date d)
    {
        return d == null ? null : LocalDate.ofInstant(d.toInstant(), ZoneOffset.UTC);
    }

    public static Date localDateToUtcMidnightDate(LocalDate date)
    {
        // The date is stored as its UTC midnight, so utcMidnightDateToLocalDate returns the same
        // date whatever the server's zone.
        return date == null ? null : Date.from(date.atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    public static LocalDateTime UtcDateToLocalDateTime(Date d)
    {
        return d == null ? null : LocalDateTime.ofInstant(d.toInstant(), ZoneOffset.UTC);
    }

    public static DateFormat utcDateFormat(String pattern)
    {
        // Locale.ROOT keeps month names, day names and digits independent of the server's locale.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
        return df;
    }

    // ---- parsing

    /** parseDateTime in the server's zone. */
    public static Instant parseDateTime(String text)
    {
        return parseDateTime(text, ZoneId.systemDefault());
    }

    /**
     * Reads an ISO-8601 date and time ("2024-03-05T10:15:30Z", "2024-03-05T10:15:30+01:00"); one
     * without an offset ("2024-03-05T10:15:30", "2024-03-05 10:15") or a date alone is taken in the
     * given zone. Returns null when the text is empty or not a date.
     */
    public static Instant parseDateTime(String text, ZoneId zone)
    {
        if (text == null || text.isBlank())
            return null;
        String s = text.trim();
        try {
            // ZonedDateTime is tried first, so an offset or zone in the text takes precedence over
            // the given zone.
            TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(s, ZonedDateTime::from, LocalDateTime::from);
            return t instanceof ZonedDateTime z ? z.toInstant() : ((LocalDateTime) t).atZone(zone).toInstant();
        } catch (DateTimeParseException x) {
            // not ISO with a 'T'
        }
        try {
            // Only the form with a space reaches here.
            return LocalDateTime.parse(s, LOCAL_DATE_TIME_SPACE).atZone(zone).toInstant();
        } catch (DateTimeParseException x) {
            // not a date and time with a space
        }
        LocalDate date = parseDate(s);
        // This is midnight in the zone, or the first valid time when a DST gap covers midnight.
        return date == null ? null : date.atStartOfDay(zone).toInstant();
    }

    /** An ISO-8601 date ("2024-03-05"); null when the text is empty or not a date. */
    public static LocalDate parseDate(String text)
    {
        return parseDate(text, false);
    }

    /**
     * An ISO-8601 date; with allowDateTime, the date part of an ISO date and time is accepted too.
     * Null when the text is empty or not a date.
     */
    public static LocalDate parseDate(String text, boolean allowDateTime)
    {
        if (text == null || text.isBlank())
            return null;
        String s = text.trim();
        try {
            // ISO_LOCAL_DATE resolves strictly, so "2024-02-30" is refused rather than adjusted.
            return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException x) {
            if (!allowDateTime)
                return null;
        }
        try {
            // The date part is taken as written, whatever offset follows it.
            return LocalDate.from(DateTimeFormatter.ISO_DATE_TIME.parse(s));
        } catch (DateTimeParseException x) {
            return null;
        }
    }

    // ---- durations

    /** The unit whose name or display text ("DAYS", "Days") is given; null for none. */
    public static ChronoUnit getChronoUnitsFromString(String unit)
    {
        if (unit == null)
            return null;
        for (ChronoUnit u : ChronoUnit.values()) {
            // Matches the enum name or its display text, ignoring case and surrounding blanks, so
            // "days", "HalfDays" and "half_days" all match.
            if (u.name().equalsIgnoreCase(unit.trim()) || u.toString().equalsIgnoreCase(unit.trim()))
                return u;
        }
        // Null gives null but an unknown name throws, so callers must handle both outcomes.
        throw new IllegalArgumentException("Unknown time unit: " + unit);
    }

    /** n units as a duration, taking a unit's length as exact (a week is 7 days of 24 hours). */
    public static Duration getExactDuration(long n, ChronoUnit unit)
    {
        // Units from MONTHS upward have estimated lengths; a month is a twelfth of 365.2425 days.
        return unit.getDuration().multipliedBy(n);
    }

    /** The number of whole units in the duration; the inverse of getExactDuration. */
    public static long getDurationAsLong(Duration duration, ChronoUnit unit)
    {
        // The result truncates: 90 minutes in HOURS is 1. A null duration gives 0.
        return duration == null ? 0 : duration.dividedBy(unit.getDuration());
    }

    /**
     * Largest unit first, so each unit takes what the larger ones leave: 90061 = 86400 + 3600 + 60
     * + 1.
     */
    private static final long[] UNIT_SECS = { 86400, 3600, 60, 1 };
    private static final String[] UNIT_NAMES = { "day", "hour", "minute", "second" };

    /** A readable length of time, e.g. 90061 gives "1 day, 1 hour, 1 minute and 1 second". */
    public static String secondsToString(long seconds)
    {
        List<String> parts = new ArrayList<>();
        // The magnitude is split and the sign goes in front once: -61 gives "-1 minute and 1
        // second".
        long rest = Math.abs(seconds);
        for (int i = 0; i < UNIT_SECS.length; i++) {
            long n = rest / UNIT_SECS[i];
            rest %= UNIT_SECS[i];
            if (n > 0)
                parts.add(n + " " + UNIT_NAMES[i] + (n == 1 ? "" : "s"));
        }
        if (parts.isEmpty())
            return "0 seconds";
        return (seconds < 0 ? "-" : "") + StringUtil.listC(", ", " and ", "", parts);
    }

    public static String durationToString(Duration duration)
    {
        // Sub-second parts are dropped, and getSeconds floors a negative duration, so -0.5 s shows
        // as "-1 second". A null duration throws.
        return secondsToString(duration.getSeconds());
    }

    /**
     * A SimpleDateFormat that threads may share: each thread formats and parses with its own copy.
     */
    public static class ThreadsafeSimpleDateFormat extends DateFormat
    {
        private static final long serialVersionUID = 1L;

        private final SimpleDateFormat prototype;
        /**
         * volatile, so after reset every thread sees the new ThreadLocal and so the new settings.
         */
        private transient volatile ThreadLocal<SimpleDateFormat> local;

        public ThreadsafeSimpleDateFormat(String pattern)
        {
            this(new SimpleDateFormat(pattern));
        }

        public ThreadsafeSimpleDateFormat(String pattern, Locale locale)
        {
            this(new SimpleDateFormat(pattern, locale));
        }

        private ThreadsafeSimpleDateFormat(SimpleDateFormat prototype)
        {
            this.prototype = prototype;
            // Fills DateFormat's own fields so getCalendar and getNumberFormat do not return null.
            // Formatting and parsing use the per-thread copies instead.
            this.calendar = prototype.getCalendar();
            this.numberFormat = prototype.getNumberFormat();
            reset();
        }

        private void reset()
        {
            // p is a snapshot of the prototype. Later changes to the prototype reach threads only
            // through another reset.
            SimpleDateFormat p = (SimpleDateFormat) prototype.clone();
            // Each thread gets its copy on first use after a reset. Copies made under the old
            // ThreadLocal are no longer used.
            local = ThreadLocal.withInitial(() -> (SimpleDateFormat) p.clone());
        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
        {
            return local.get().format(date, toAppendTo, fieldPosition);
        }

        @Override
        public Date parse(String source, ParsePosition pos)
        {
            return local.get().parse(source, pos);
        }

        @Override
        public synchronized void setTimeZone(TimeZone zone)
        {
            // Setters are synchronized so two changes cannot interleave between prototype and
            // reset. Threads see the change on their next call.
            prototype.setTimeZone(zone);
            reset();
        }

        @Override
        public TimeZone getTimeZone()
        {
            // Reads the calling thread's copy, which matches the prototype as of the latest reset.
            return local.get().getTimeZone();
        }

        @Override
        public synchronized void setLenient(boolean lenient)
        {
            prototype.setLenient(lenient);
            reset();
        }

        @Override
        public boolean isLenient()
        {
            return local.get().isLenient();
        }

        public String toPattern()
        {
            return prototype.toPattern();
        }

        @Override
        public Object clone()
        {
            // The clone gets its own prototype and ThreadLocal and shares no state with this
            // instance.
            return new ThreadsafeSimpleDateFormat((SimpleDateFormat) prototype.clone());
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equal when the prototypes are equal under SimpleDateFormat.equals.
            return obj instanceof ThreadsafeSimpleDateFormat o && prototype.equals(o.prototype);
        }

        @Override
        public int hashCode()
        {
            return prototype.hashCode();
        }
    }
}
