/*
 * Builds an ordered list of burn-in text elements from a timecode track configuration and lets a
 * visitor walk them. fromConfig turns each configured element into one or more Formatter objects,
 * putting a space Constant between elements, and the constructor records whether any of them needs
 * location data. Each Formatter passes itself to the matching visit method of a
 * BurninTextFormatVisitor, and accept calls them in list order. The text from
 * BurninTextFormatString.toString is cached on first request, and getSignature derives a 24-bit
 * hash from that cached text. The withParameters methods hand the format to
 * BurninTextFormatProcessor.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackClockDisplay;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackDateFormat;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackElementAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackRecordingTimeStart;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackTimeDateFormat;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackTimezone;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackTimezoneDisplay;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto.TimecodeTrackYearFormat;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class BurninTextFormat {

    /**
     * Supplies a latitude and longitude for a given instant; getRequiresLocationProvider tells
     * callers whether the format contains elements that use location.
     */
    public interface BurninLocationProvider {
        BurninGeoLocationAdto getLocation(Instant at);
    }

    public static class BurninGeoLocationAdto {
        public double lat;
        public double lng;

        public BurninGeoLocationAdto() {}

        public BurninGeoLocationAdto(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Escape a plain value that could contain user-supplied text by doubling
     * any '{' so that it is not taken as a placeholder in the format string.
     */
    static String escape(String s) {
        // When there is no '{', the same string instance is returned without allocating. For
        // example, "a{b" becomes "a{{b". A '}' is left unchanged.
        if (s.indexOf('{') == -1) {
            return s;
        }
        return s.replace("{", "{{");
    }

    /**
     * The caller's list is stored as given, not copied, and its order is the order in which
     * elements are visited.
     */
    private final ArrayList<Formatter> formatters;
    private final boolean requiresLocationProvider;
    /**
     * Both stay null until toFormatString or getSignature is first called. They are only read and
     * written inside synchronized methods.
     */
    private String formatString;
    private Integer signature;

    BurninTextFormat(ArrayList<Formatter> formatters) {
        this.formatters = formatters;

        boolean requiresLocationProvider = false;
        // The flag becomes true as soon as any single formatter reports it, for example any Gps
        // element.
        for (Formatter f : formatters) {
            if (f.requiresLocationProvider()) {
                requiresLocationProvider = true;
            }
        }
        this.requiresLocationProvider = requiresLocationProvider;
    }

    public synchronized int getSignature() {
        if (signature == null) {
            // The mask keeps the low 24 bits, so the signature is always between 0 and 16777215,
            // even when hashCode is negative. For example, a hash of -1 gives 0xffffff, which is
            // 16777215.
            signature = toFormatString().hashCode() & 0xffffff;
        }
        return signature;
    }

    public static BurninTextFormat fromConfig(TimecodeTrackConfigAdto burninConfig) {
        ArrayList<Formatter> formatters = new ArrayList<>();
        // Elements are translated in configuration order, so the burned-in text follows that
        // order. burninConfig.elements must not be null.
        for (TimecodeTrackElementAdto element : burninConfig.elements) {
            createFormattersFromConfig(element, formatters);
        }
        return new BurninTextFormat(formatters);
    }

    private static void createFormattersFromConfig(TimecodeTrackElementAdto element, ArrayList<Formatter> formatters) {

        // The separator is added before the switch, so every element after the first is preceded
        // by one space, whatever its type.
        if (!formatters.isEmpty()) {
            formatters.add(new Constant(" "));
        }

        switch (element.type) {
            case PRE_RECORD_FLAG:
                formatters.add(new PrerecordingIndicator());
                return;

            case DEVICE_SERIAL:
                formatters.add(new DeviceSerial());
                return;

            case DEVICE_NAME:
                formatters.add(new DeviceName());
                return;

            case BATTERY_LEVEL:
                formatters.add(new BatteryLevel());
                return;

            case OPERATOR:
                formatters.add(new OperatorName(element.operatorMinChars, element.operatorMaxChars));
                return;

            case FRAME_COUNTER:
                formatters.add(new FrameCounter());
                return;

            case RECORDING_TIME:
                formatters.add(new RecordingTime(element.recordingTimeStartAt));
                return;

            case TEXT:
                // A missing or empty text becomes an empty Constant, which keeps the element and
                // its leading separator.
                formatters.add(new Constant(StringUtil.defaultIfEmpty(element.text, "")));
                return;

            case TIME_DATE:
                createDtFormatterFromConfig(element, formatters);
                return;

            case GPS:
                createGpsFormatterFromConfig(element, formatters);
                return;
            // An unmatched type adds no formatter of its own.
            default:
                // unknown element type
                return;
        }
    }

    private static void createGpsFormatterFromConfig(TimecodeTrackElementAdto element, ArrayList<Formatter> formatters) {
        // GPS always produces latitude then longitude. Speed and track are appended in that fixed
        // order, each after a space, and a null Boolean counts as not included.
        formatters.add(new Gps(Gps.GpsType.LAT));
        formatters.add(new Constant(" "));
        formatters.add(new Gps(Gps.GpsType.LON));
        if (element.gpsIncludeSpeed != null && element.gpsIncludeSpeed) {
            formatters.add(new Constant(" "));
            formatters.add(new Gps(Gps.GpsType.SPEED));
        }

        if (element.gpsIncludeTrack != null && element.gpsIncludeTrack) {
            formatters.add(new Constant(" "));
            formatters.add(new Gps(Gps.GpsType.TRACK));
        }
    }

    private static void createDtFormatterFromConfig(TimecodeTrackElementAdto element, ArrayList<Formatter> formatters) {
        // Any value other than LOCAL, including null, selects UTC.
        boolean utc = element.timeDateZone != TimecodeTrackTimezone.LOCAL;

        StringBuilder sb = new StringBuilder(64);
        TimeZone tzFormatter;

        // The ISO layout ignores the clock, year, date-order and zone-display settings. Its zone
        // suffix comes from an ISO-style TimeZone formatter.
        if (element.timeDateFormat == TimecodeTrackTimeDateFormat.ISO) {
            sb.append("yyyy-MM-dd'T'HH:mm:ss");
            tzFormatter = new TimeZone(utc, TimeZone.TimeZoneDisplay.TZ_ISO);
        } else {
            // A null clock setting falls back to the 24-hour clock.
            TimecodeTrackClockDisplay clockDisplay = ObjectUtil.orElse(element.timeDateClock, TimecodeTrackClockDisplay.TWENTY_FOUR);
            String ampm;
            String hours;
            String minutes = "mm";
            String seconds = "ss";
            switch (clockDisplay) {
                case TWELVE:
                    hours = "hh";
                    ampm = "a";
                    break;
                case TWENTY_FOUR:
                    hours = "HH";
                    ampm = null;
                    break;
                default:
                    LOG.error("Unsupported time clock: %s", clockDisplay);
                    hours = "HH";
                    ampm = null;
                    break;
            }

            TimecodeTrackYearFormat yearFormat = ObjectUtil.orElse(element.timeDateYearFormat, TimecodeTrackYearFormat.YYYY);
            String dayTag = "dd";
            String monthTag = "MM";
            String yearTag;
            switch (yearFormat) {
                case YY:
                    yearTag = "yy";
                    break;
                case YYYY:
                    yearTag = "yyyy";
                    break;
                default:
                    LOG.error("Unsupported time year format: %s", yearFormat);
                    yearTag = "yyyy";
                    break;
            }

            // When no zone display is configured, UTC shows no zone and local time shows the
            // offset.
            TimecodeTrackTimezoneDisplay zoneDisplay = ObjectUtil.orElse(element.timeDateZoneDisplay, utc ? TimecodeTrackTimezoneDisplay.NONE : TimecodeTrackTimezoneDisplay.OFFSET);
            switch (zoneDisplay) {
                case NAME:
                    tzFormatter = new TimeZone(utc, TimeZone.TimeZoneDisplay.TZ_NAME);
                    break;
                case NONE:
                    tzFormatter = null;
                    break;
                case OFFSET:
                    tzFormatter = new TimeZone(utc, TimeZone.TimeZoneDisplay.TZ_OFFSET);
                    break;
                default:
                    LOG.error("Unsupported timezone display: %s", zoneDisplay);
                    tzFormatter = null;
                    break;
            }

            String dateTags;
            TimecodeTrackDateFormat dateFormat = ObjectUtil.orElse(element.timeDateDateFormat, TimecodeTrackDateFormat.DMY);
            // The positional arguments are 1 = day, 2 = month, 3 = year. For example, MDY with the
            // YY year format gives "MM/dd/yy".
            switch (dateFormat) {
                case DMY:
                    dateTags = "%1$s/%2$s/%3$s";
                    break;
                case DMY_DASH:
                    dateTags = "%1$s-%2$s-%3$s";
                    break;
                case MDY:
                    dateTags = "%2$s/%1$s/%3$s";
                    break;
                case MDY_DASH:
                    dateTags = "%2$s-%1$s-%3$s";
                    break;
                case YMD:
                    dateTags = "%3$s/%2$s/%1$s";
                    break;
                case YMD_DASH:
                    dateTags = "%3$s-%2$s-%1$s";
                    break;
                default:
                    LOG.error("Unsupported time date order: %s", dateFormat);
                    dateTags = "%1$s/%2$s/%3$s";
                    break;
            }

            dateTags = String.format(dateTags, dayTag, monthTag, yearTag);

            // For example, DMY with YYYY and the 12-hour clock gives "dd/MM/yyyy hh:mm:ss a".
            sb.append(dateTags).append(" ").append(hours).append(":").append(minutes).append(":").append(seconds);
            if (ampm != null) {
                sb.append(" ").append(ampm);
            }
        }

        // append date time format
        String str = StringUtil.trimToNull(sb.toString());
        // A blank pattern adds no DateTime formatter, and the zone formatter may still be added on
        // its own.
        if (str != null) {
            // The DateTime formatter stores localTime, which is the inverse of the UTC choice.
            formatters.add(new DateTime(str, !utc));
        }

        // append timezone
        if (tzFormatter != null) {
            // The zone is a separate element after the date-time element. Its patterns carry their
            // own leading space, except the local ISO offset, which joins the seconds directly.
            formatters.add(tzFormatter);
        }
    }

    public BurninTextFormat withParameters(
            DeviceCdto device,
            String username,
            BurninTextFormatDialect targetDialect, DeviceCapabilities deviceCapabilities
    ) {
        // Takes a plain username. The result is whatever BurninTextFormatProcessor.setParameters
        // returns.
        return BurninTextFormatProcessor.setParameters(this, device, username, targetDialect, deviceCapabilities);
    }

    public BurninTextFormat withParameters2(
            DeviceCdto device,
            DeviceOperatorAdto operator,
            BurninTextFormatDialect targetDialect,
            DeviceCapabilities deviceCapabilities
    ) {
        // Same as withParameters, but takes an operator object in place of a username.
        return BurninTextFormatProcessor.setParameters2(this, device, operator, targetDialect, deviceCapabilities);
    }

    public synchronized String toFormatString() {
        // The string is built once and reused, and getSignature hashes this same cached value.
        if (formatString == null) {
            formatString = BurninTextFormatString.toString(this);
        }
        return formatString;
    }

    public boolean getRequiresLocationProvider() {
        return requiresLocationProvider;
    }

    public void accept(BurninTextFormatVisitor visitor) {
        // Double dispatch: each formatter calls the visitor method for its own type, in list
        // order.
        for (Formatter f : formatters) {
            f.accept(visitor);
        }
    }

    public static interface Formatter {
        public void accept(BurninTextFormatVisitor visitor);

        /**
         * Gps is the only formatter here that overrides this.
         */
        default boolean requiresLocationProvider() {
            return false;
        }
    }

    public static class JsonTextFormatter implements Formatter {
        public final String element;

        public JsonTextFormatter(String element) {
            this.element = element;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitJsonText(this);
        }
    }

    public static class JsonBooleanFormatter implements Formatter {

        public final String element;
        public final String positiveText;
        public final String negativeText;

        public JsonBooleanFormatter(String format) {
            if (format != null) {
                // The format is "element;positive;negative", and a missing part becomes "?". For
                // example, "rec;ON" gives "rec", "ON" and "?". String.split drops trailing empty
                // parts, so "rec;;" gives "?" for both, while "rec;;OFF" gives an empty positive
                // text.
                String[] bits = format.split(";");
                int len = bits.length;
                element = bits[0];
                positiveText = len > 1 ? bits[1] : "?";
                negativeText = len > 2 ? bits[2] : "?";
            } else {
                // A null format leaves all three fields null.
                element = null;
                positiveText = null;
                negativeText = null;
            }
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitJsonBoolean(this);
        }
    }

    public static class JsonNumberFormatter implements Formatter {
        public final String element;

        public JsonNumberFormatter(String element) {
            this.element = element;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitJsonNumber(this);
        }
    }

    public static class DeviceSerial implements Formatter {
        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitDeviceSerial(this);
        }
    }

    public static class DeviceName implements Formatter {
        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitDeviceName(this);
        }
    }
    public static class DeviceDid implements Formatter {
        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitDeviceDid(this);
        }
    }
    public static class BatteryLevel implements Formatter {
        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitBatteryLevel(this);
        }
    }

    public static class Constant implements Formatter {
        public final String str;

        public Constant(String str) {
            this.str = str;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitConstant(this);
        }
    }

    /**
     * Caches one DateTimeFormatter together with the zone name it was built for. It is rebuilt
     * only when a different zone name is requested.
     */
    protected static abstract class BaseDateTimeFormatter implements Formatter {
        private DateTimeFormatter formatter;
        private String timeZone;

        public static ZoneId computeZoneId(String timeZone, boolean useUtc) {
            // UTC takes priority over any zone name. A null, empty or unresolvable name falls back
            // to the system default zone, and an unresolvable name is also logged.
            if (useUtc) {
                return ZoneOffset.UTC;
            }

            if (!StringUtil.isEmpty(timeZone)) {
                try {
                    return ZoneId.of(timeZone);
                } catch (DateTimeException ex) {
                    LOG.error(ex, "Cannot resolve timezone %s - using %s", timeZone, ZoneId.systemDefault());
                }
            }

            return ZoneId.systemDefault();
        }

        public DateTimeFormatter getFormatter(String timeZone) {
            // Objects.equals lets a null zone name be cached and compared like any other value.
            if (formatter == null || !Objects.equals(timeZone, this.timeZone)) {
                this.timeZone = timeZone;

                ZoneId zone = computeZoneId(timeZone, useUtc());
                // The JVM default locale is captured when the formatter is built, so
                // locale-dependent text such as the am/pm marker follows it.
                formatter = createFormatter()
                        .withLocale(Locale.getDefault())
                        .withZone(zone);
            }
            return formatter;
        }

        protected abstract boolean useUtc();

        protected abstract DateTimeFormatter createFormatter();
    }

    public static class DateTime extends BaseDateTimeFormatter {
        /**
         * Used only when the configured pattern cannot be parsed.
         */
        final static String DEFAULT_DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss 'UTC'Z";
        public final String pattern;
        public final boolean localTime;

        public DateTime(String pattern, boolean localTime) {
            this.pattern = pattern;
            this.localTime = localTime;
        }

        @Override
        protected boolean useUtc() {
            return !localTime;
        }

        @Override
        protected DateTimeFormatter createFormatter() {
            // An invalid pattern is logged and replaced by the default pattern instead of throwing
            // to the caller.
            try {
                return DateTimeFormatter.ofPattern(pattern);
            } catch (IllegalArgumentException ex) {
                LOG.error(ex, "Invalid burnin format date time string %s", pattern);
                return DateTimeFormatter.ofPattern(DEFAULT_DATE_TIME_FORMAT);
            }
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitDateTime(this);
        }
    }

    public static class TimeZone extends BaseDateTimeFormatter {
        public final boolean utc;
        public final TimeZoneDisplay display;

        public static enum TimeZoneDisplay {
            TZ_ISO,
            TZ_NAME,
            TZ_OFFSET
        }

        public TimeZone(boolean utc, TimeZoneDisplay display) {
            this.utc = utc;
            this.display = display;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitTimeZone(this);
        }

        @Override
        protected boolean useUtc() {
            return utc;
        }

        @SuppressWarnings("fallthrough")
        @Override
        protected DateTimeFormatter createFormatter() {
            // In UTC, the zone is literal text: " Z" for ISO and " UTC" for the other displays.
            if (utc) {
                if (display == TimeZoneDisplay.TZ_ISO) {
                    return DateTimeFormatter.ofPattern(" 'Z'");
                } else {
                    return DateTimeFormatter.ofPattern(" 'UTC'");
                }
            } else {
                // The default label sits before TZ_OFFSET on purpose so that it falls through to
                // it. For example, an offset of +02:00 prints " UTC+02:00", and a zero offset
                // prints " UTC" because the no-offset text is empty. TZ_NAME prints a space and
                // the zone name. TZ_ISO prints the offset with no leading space, or "Z" for a zero
                // offset.
                switch (display) {
                    case TZ_NAME:
                        return DateTimeFormatter.ofPattern(" z");

                    default:
                    case TZ_OFFSET:
                        return new DateTimeFormatterBuilder()
                                .appendLiteral(" UTC")
                                .appendOffset("+HH:mm", "")
                                .toFormatter();

                    case TZ_ISO:
                        return new DateTimeFormatterBuilder()
                                .appendOffset("+HH:mm", "Z")
                                .toFormatter();
                }
            }
        }
    }

    public static class PrerecordingIndicator implements Formatter {
        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitPrerecordingIndicator(this);
        }
    }

    public static class FrameCounter implements Formatter {
        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitFrameCounter(this);
        }
    }

    public static class RecordingTime implements Formatter {
        public final TimecodeTrackRecordingTimeStart start;

        public RecordingTime(TimecodeTrackRecordingTimeStart start) {
            // A null start defaults to FIRST_FRAME.
            this.start = start != null ? start : TimecodeTrackRecordingTimeStart.FIRST_FRAME;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitRecordingTime(this);
        }
    }

    public static class OperatorName implements Formatter {
        final static int DEFAULT_CHARS = 16;
        public final int minChars;
        public final int maxChars;

        /**
         * Parses "min-max" or a single number. For example, "4-12" gives 4 and 12, "8" gives 8 and
         * 8, and empty input gives 0 and 16. Parsing stops at the first bad number, so "4-x" gives
         * 4 and 16, and "-5" gives 0 and 16 because the first part is empty. Parts after the
         * second are ignored.
         */
        public OperatorName(String args) {
            int min = 0;
            int max = DEFAULT_CHARS;

            if (!StringUtil.isEmpty(args)) {
                String[] bits = args.split("-");
                try {
                    if (bits.length >= 2) {
                        min = Integer.parseInt(bits[0]);
                        max = Integer.parseInt(bits[1]);
                    } else if (bits.length == 1 && !StringUtil.isEmpty(bits[0])) {
                        min = max = Integer.parseInt(bits[0]);
                    }
                } catch (NumberFormatException e) {}
            }

            this.minChars = min;
            this.maxChars = max;
        }

        public OperatorName(Integer minChars, Integer maxChars) {
            // A null value means 0 for the minimum and 16 for the maximum.
            this.minChars = minChars == null ? 0 : minChars;
            this.maxChars = maxChars == null ? DEFAULT_CHARS : maxChars;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitOperatorName(this);
        }
    }

    public static class Gps implements Formatter {
        public enum GpsType {
            LAT,
            LON,
            TRACK,
            SPEED
        }

        public final GpsType type;

        public Gps(GpsType type) {
            this.type = type;
        }

        @Override
        public void accept(BurninTextFormatVisitor visitor) {
            visitor.visitGps(this);
        }

        @Override
        public boolean requiresLocationProvider() {
            // A single Gps element is enough to make the whole format report that it needs a
            // location provider.
            return true;
        }
    }

}
