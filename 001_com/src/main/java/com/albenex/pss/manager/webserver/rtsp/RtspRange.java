/*
 * Holds an RTSP Range value and converts it to and from its header text. NPT ranges hold seconds
 * and UTC ranges hold milliseconds since the epoch, both as doubles, and a null end means
 * open-ended.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.Locale;
import java.util.function.Function;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RtspRange {

    /**
     * Compact UTC text form used for clock ranges, with millisecond precision.
     */
    private static final DateTimeFormatter ISO_FORMATTER =
            DateTimeFormat.forPattern("YYYYMMdd'T'HHmmss.SSS'Z'").withZoneUTC();

    public enum Units {
        NPT,
        UTC;
    }

    public Units units;

    public double start;

    public Double end;

    private RtspRange(double start, Double end, Units units) {
        this.start = start;
        this.end = end;
        this.units = units;
    }

    public static RtspRange NPT(double start, Double end) {
        return new RtspRange(start, end, Units.NPT);
    }

    public static RtspRange UTC(Date start, Date end) {
        return new RtspRange(start.getTime(), (end == null ? null : (double) end.getTime()), Units.UTC);
    }

    private String formatNpt(Double time) {
        // Locale.ROOT keeps a dot as decimal separator, so 12.5 prints as 12.500; a null time
        // prints as empty, giving npt=12.500-.
        return (time == null ? "" : String.format(Locale.ROOT, "%.3f", time));
    }

    private String formatUtc(Double time) {
        return (time == null ? "" : ISO_FORMATTER.print(time.longValue()));
    }

    @Override
    public String toString() {
        switch (units) {
            case NPT:
                return "npt=" + formatNpt(start) + "-" + formatNpt(end);

            case UTC:
                return "clock=" + formatUtc(start) + "-" + formatUtc(end);
        }

        // Reached only if units holds a value not handled above.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Returns null for null text, text without '=', a unit other than npt or clock (matched
     * case-insensitively), no hyphen, or an unreadable start; an unreadable end only leaves the
     * end null.
     */
    public static RtspRange fromString(String str) {

        if (str != null) {
            int equalsIndex = str.indexOf('=');
            if (equalsIndex != -1) {
                String range = str.substring(equalsIndex + 1);

                switch (str.substring(0, equalsIndex).toLowerCase()) {
                    case "npt":
                        return parseTime(range, RtspRange::parseNptTime, Units.NPT);

                    case "clock":
                        return parseTime(range, RtspRange::parseUtcTime, Units.UTC);
                }
            }
        }

        return null;
    }

    private static RtspRange parseTime(String str, Function<String, Double> parser, Units base) {
        int hyphenIndex = str.indexOf('-');
        if (hyphenIndex == -1) {
            return null;
        }

        Double start = parser.apply(str.substring(0, hyphenIndex));
        if (start == null) {
            return null;
        }

        Double end = parser.apply(str.substring(hyphenIndex + 1));
        return new RtspRange(start, end, base);
    }

    /**
     * Accepts seconds, m:s or h:m:s, e.g. 1:02:03.5 gives 3723.5; now, empty text, more than three
     * parts or bad numbers give null.
     */
    private static Double parseNptTime(String nptStr) {

        if (StringUtil.areEqual(nptStr, "now")) {
            return null;
        }

        String[] bits = nptStr.split(":");
        if (bits.length > 3) {
            return null;
        }

        try {
            double result = Double.parseDouble(bits[bits.length - 1]);
            if (bits.length > 1) {
                result += 60 * Integer.parseInt(bits[bits.length - 2]);
            }
            if (bits.length > 2) {
                result += 3600 * Integer.parseInt(bits[bits.length - 3]);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Double parseUtcTime(String utcStr) {
        try {
            // Empty or badly formed text gives null.
            return StringUtil.isEmpty(utcStr) ? null : (double) ISO_FORMATTER.parseDateTime(utcStr).getMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isUtc() {
        return units == Units.UTC;
    }
}
