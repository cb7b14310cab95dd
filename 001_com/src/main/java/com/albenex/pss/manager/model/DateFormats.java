/*
 * Holds the date and time patterns, in Moment.js syntax, and the locale tag for the user
 * interface. The getters hand the patterns over unchanged for use on the client. The format
 * methods turn the same patterns into SimpleDateFormat syntax to format dates on the server. The
 * locale is resolved on first use and cached.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.LocaleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores human-readable date-time formats for User Interface
 */
public class DateFormats
{

    private final String shortDateFormat;
    private final String longDateFormat;
    private final String timeFormat;
    private final String timeSecsFormat;
    private final String dateTimeLocale;

    /**
     * Cached locale, built from dateTimeLocale on first use by the synchronized getLocale.
     */
    private Locale locale;

    public DateFormats (String shortDateFormat, String longDateFormat, String timeFormat, String timeSecsFormat,
                        String dateTimeLocale)
    {
        this.shortDateFormat = shortDateFormat;
        this.longDateFormat = longDateFormat;
        this.timeFormat = timeFormat;
        this.timeSecsFormat = timeSecsFormat;
        this.dateTimeLocale = dateTimeLocale;
    }

    public String getMomentJsShortDateFormat ()
    {
        return shortDateFormat;
    }

    public String getMomentJsLongDateFormat ()
    {
        return longDateFormat;
    }

    public String getMomentJsTimeFormat ()
    {
        return timeFormat;
    }

    public String getMomentJsTimeSecsFormat ()
    {
        return timeSecsFormat;
    }

    public String getMomentJsLocale ()
    {
        return dateTimeLocale;
    }

    /**
     * Builds a new SimpleDateFormat on each call, since that class is not thread-safe and must not
     * be shared. The pattern is the long date, a space, then the time with seconds.
     */
    public String formatLongDateTimeSecs (Date dt)
    {
        SimpleDateFormat fmt = new SimpleDateFormat(convertToJavaFormat(longDateFormat + " " + timeSecsFormat), getLocale());
        return fmt.format(dt);
    }

    public String formatTimeSecs (Date dt)
    {
        SimpleDateFormat fmt = new SimpleDateFormat(convertToJavaFormat(timeSecsFormat), getLocale());
        return fmt.format(dt);
    }

    private synchronized Locale getLocale ()
    {
        if (locale == null)
        {
            // Swaps hyphens for underscores before the lookup, so "en-GB" becomes "en_GB".
            locale = LocaleUtil.valueOf(dateTimeLocale.replace('-', '_'));
        }
        return locale;
    }

    /**
     * Converts a Moment.js format pattern to a java.text.SimpleDateFormat pattern.
     */
    private String convertToJavaFormat (String format)
    {
        // Edits a copy one character at a time without changing its length, so index i points to
        // the same character in both format and sb.
        final StringBuilder sb = new StringBuilder(format);
        boolean quoting = false;
        for (int i = 0; i < format.length(); i++)
        {
            // Text inside square brackets is copied unchanged, and the closing bracket becomes a
            // quote; for example "[at] HH:mm" becomes "'at' HH:mm".
            if (quoting)
            {
                if (sb.charAt(i) == ']')
                {
                    sb.setCharAt(i, '\'');
                    quoting = false;
                }
                continue;
            }
            switch (sb.charAt(i))
            {
            // Maps A to a, D to d and Y to y, and leaves every other character as it is, so
            // "DD/MM/YYYY" becomes "dd/MM/yyyy".
            case 'A':
                sb.setCharAt(i, 'a');
                break;
            case 'D':
                sb.setCharAt(i, 'd');
                break;
            case 'o':
                // Checks the unconverted format, because the preceding D in sb has already become
                // d. "Do MMMM YYYY" becomes "dd MMMM yyyy", so the day is shown as a plain number.
                if ((i > 0) && (format.charAt(i - 1) == 'D'))
                {
                    sb.setCharAt(i, 'd');
                }
                break;
            case 'Y':
                sb.setCharAt(i, 'y');
                break;
            case '[':
                sb.setCharAt(i, '\'');
                quoting = true;
                break;
            }
        }
        return sb.toString();
    }

}
