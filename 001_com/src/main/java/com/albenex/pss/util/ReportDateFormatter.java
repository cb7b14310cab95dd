/*
 * Formats dates and times for reports with static formatters that the setters can replace at
 * runtime. Date and Instant values are first placed in UTC or the system default zone, depending
 * on one static flag. A setter call therefore changes the output of every later call across the
 * application. The time formatter has no setter and stays HH:mm:ss.
 */
package com.albenex.pss.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class ReportDateFormatter
{
    private static final Log LOG = Log.makeLog();

    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd";
    private static final String TIME_FORMAT_STRING = "HH:mm:ss";

    private static DateTimeFormatter DF_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static DateTimeFormatter DF_DATE = DateTimeFormatter.ofPattern(DATE_FORMAT_STRING);
    private static DateTimeFormatter DF_TIME = DateTimeFormatter.ofPattern(TIME_FORMAT_STRING);

    /**
     * False by default, so Date and Instant values are shown in the system default zone.
     */
    private static boolean USE_UTC = false;

    /**
     * An invalid pattern is logged and whatever date formatter is currently set stays in use.
     */
    public static void setDateFormat(String dateFormat)
    {
        try
        {
            DF_DATE = DateTimeFormatter.ofPattern(dateFormat);
        }
        catch (IllegalArgumentException e)
        {
            LOG.error(e, "Couldn't parse date format from initSettings - reverting to default");
        }
    }

    /**
     * Same handling as setDateFormat: a bad pattern leaves the current date-time formatter in
     * place.
     */
    public static void setDateTimeFormat(String dateTimeFormat)
    {
        try
        {
            DF_DATE_TIME = DateTimeFormatter.ofPattern(dateTimeFormat);
        }
        catch (IllegalArgumentException e)
        {
            LOG.error(e, "Couldn't parse date/time format from initSettings - reverting to default");
        }
    }

    public static void setUseUtc(boolean useUtc)
    {
        USE_UTC = useUtc;
    }

    /**
     * A LocalDate carries no zone or time, so USE_UTC has no effect here.
     */
    public static String formatDate(LocalDate date)
    {
        return date.format(DF_DATE);
    }

    public static String formatDate(Date date)
    {
        return formatDateWithFormatter(date, DF_DATE);
    }

    public static String formatTime(Date time)
    {
        return formatDateWithFormatter(time, DF_TIME);
    }

    /**
     * The same instant can fall on different calendar days in UTC and in the local zone near
     * midnight, so USE_UTC can change the date as well as the time.
     */
    private static String formatDateWithFormatter(Date date, DateTimeFormatter format)
    {
        return ZonedDateTime.ofInstant(date.toInstant(), USE_UTC ? ZoneOffset.UTC : ZoneId.systemDefault()).format(format);
    }

    public static String formatDateTime(Date dateTime)
    {
        return formatDateTime(dateTime.toInstant());
    }

    public static String formatDateTime(Instant instant)
    {
        return ZonedDateTime.ofInstant(instant, USE_UTC ? ZoneOffset.UTC : ZoneId.systemDefault()).format(DF_DATE_TIME);
    }
}
