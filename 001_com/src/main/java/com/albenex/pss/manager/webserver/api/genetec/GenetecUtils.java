/*
 * Converts between Joda or java.util dates and UTC millisecond timestamp text, returning null for
 * null input, and builds error strings for unsupported parameters.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GenetecUtils
{
    /**
     * The trailing Z is a literal and the zone is fixed to UTC, so both printing and parsing use
     * UTC.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();

    public static String getTimestamp()
    {
        return getTimestamp(new DateTime());
    }

    public static String getTimestamp(DateTime when)
    {
        return when == null ? null : FORMATTER.print(when);
    }

    public static String getTimestamp(Date when)
    {
        return when == null ? null : FORMATTER.print(new DateTime(when));
    }

    public static DateTime toDateTime(String when)
    {
        return when == null ? null : FORMATTER.parseDateTime(when);
    }

    public static Date toDate(String when)
    {
        return when == null ? null : toDateTime(when).toDate();
    }

    public static String unsupported(String param)
    {
        // Example: unsupported("foo") returns "#error.foo=501".
        return "#error." + param + "=501";
    }
}
