/*
 * Turns a BurninTextFormat tree into the brace-token template string used for a device's burn-in
 * timecode track. The first two buildTimecodeTrack overloads bind device, operator and capability
 * parameters onto the format, then all paths create a fresh writer for the chosen dialect and let
 * the format call back into the visit methods, each appending its tokens to one shared builder.
 * The dialect decides the output: PSS2 gets a fixed date and time pair and never reads the UTC
 * flags, while PSSX expands date patterns piece by piece into local or UTC tokens. Device id and
 * the JSON formatter elements add nothing.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.mediaserver.BurninTextFormat;
import com.albenex.pss.mediaserver.BurninTextFormatDialect;
import com.albenex.pss.mediaserver.BurninTextFormatVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Note, when the is_utc flag is false, we have to emit a ctx_rng_tz in PSSXServerDeviceCommandSource for _l tokens,
 * and for _u we do not.
 */
public class TimecodeTrackWriter implements BurninTextFormatVisitor {
    private static final String SERIAL = "{serial}";

    private static final String FRAME = "{frame}";
    private static final String PRE_RECORD = "{pre_record}";

    private static final String TZ_OFFSET = "{tz_offset}";
    private static final String TZ_BEST = "{tz_best}"; // Should give tz offset on PSS2 firmwares, tz name on PSSX
    private static final String RECTIME_FF = "{rt_ff}"; // PSSX firmwares only! Recording from first frame.
    private static final String RECTIME_USER = "{rt_pt}"; // PSSX firmwares only! Recording from record-press.

    /**
     * Tokens ending in _l are chosen when the DateTime element's localTime flag is set and _u
     * tokens when it is not; visitDateTime picks between each pair.
     */
    private static final String HOURS_12 = "{h12_l}";
    private static final String HOURS_12_UTC = "{h12_u}";
    private static final String HOURS_24 = "{h24_l}";
    private static final String HOURS_24_UTC = "{h24_u}";
    private static final String MINUTES = "{mm_l}";
    private static final String MINUTES_UTC = "{mm_u}";
    private static final String SECONDS = "{ss}";

    private static final String AM = "{ampm_l}";
    private static final String AM_UTC = "{ampm_u}";

    private static final String YEARS_YY = "{yy_l}";
    private static final String YEARS_YY_UTC = "{yy_u}";
    private static final String YEARS_YYYY = "{yyyy_l}";
    private static final String YEARS_YYYY_UTC = "{yyyy_u}";
    private static final String MONTHS = "{MM_l}";
    private static final String MONTHS_UTC = "{MM_u}";
    private static final String DAYS = "{dd_l}";
    private static final String DAYS_UTC = "{dd_u}";

    private static final String TZ_OFFSET_ISO = "{tz_offset_iso}";

    /**
     * Each GPS, speed and battery constant holds a value token followed by a second token, so a
     * single visit appends both together.
     */
    private static final String GPS_LAT = "{gps_lat_deg5}{gps_deg_fix}{gps_lat_dir}";
    private static final String GPS_LON = "{gps_long_deg5}{gps_deg_fix}{gps_long_dir}";
    private static final String GPS_SPEED_MPS = "{gps_speed_mps1}{gps_mps_speed}";
    private static final String GPS_TRACK_DEG = "{gps_track0}{gps_deg_track}";

    private static final String BATTERY_LEVEL = "{bat_level_pct}{bat_pct_level}";

    private static final String DEVICE_NAME = "{short_id}";

    private static final String OPERATOR = "{operator}";

    private BurninTextFormatDialect dialect;
    /**
     * Output accumulates here across all visit calls; the constructor is private and only
     * buildTimecodeTrack creates a writer, so each track starts from an empty builder.
     */
    private StringBuilder sb = new StringBuilder();

    private TimecodeTrackWriter(BurninTextFormatDialect dialect) {
        this.dialect = dialect;
    }

    public static String buildTimecodeTrack(BurninTextFormat fmt, DeviceCdto device, String operator, BurninTextFormatDialect dialect, DeviceCapabilities deviceCapabilities) {
        // The format returned by withParameters replaces fmt, so what it binds from device,
        // operator and capabilities is what the visit methods see.
        fmt = fmt.withParameters(device, operator, dialect, deviceCapabilities);
        return buildTimecodeTrack(fmt, dialect);
    }

    public static String buildTimecodeTrack(BurninTextFormat fmt, DeviceCdto device, DeviceOperatorAdto operator, BurninTextFormatDialect dialect, DeviceCapabilities deviceCapabilities) {
        // Same as the overload above, but the operator arrives as a DeviceOperatorAdto and is
        // bound through withParameters2.
        fmt = fmt.withParameters2(device, operator, dialect, deviceCapabilities);
        return buildTimecodeTrack(fmt, dialect);
    }

    public static String buildTimecodeTrack(BurninTextFormat format, BurninTextFormatDialect dialect) {
        TimecodeTrackWriter w = new TimecodeTrackWriter(dialect);
        // Tokens end up in whatever order accept visits the elements.
        format.accept(w);
        return w.sb.toString();
    }

    /**
     * For example constant text "a{b" becomes "a{{b"; closing braces are left unchanged.
     */
    @Override
    public void visitConstant(BurninTextFormat.Constant constant) {
        // Escape opening braces so they are treated as literal text and not as a template token.
        sb.append(constant.str.replace("{", "{{"));
    }

    @Override
    public void visitDeviceSerial(BurninTextFormat.DeviceSerial ds) {
        sb.append(SERIAL);
    }

    @Override
    public void visitDeviceName(BurninTextFormat.DeviceName dn) {
        sb.append(DEVICE_NAME);
    }

    /**
     * Appends nothing, so this element leaves no trace in the track.
     */
    @Override
    public void visitDeviceDid(BurninTextFormat.DeviceDid did) {

    }

    @Override
    public void visitDateTime(BurninTextFormat.DateTime dt) {
        // On PSS2 both the pattern and the localTime flag are ignored.
        if (dialect == BurninTextFormatDialect.PSS2) {
            sb.append("{date} {time}");
        } else {
            // On PSSX each piece maps to a token: "dd/MM/yyyy HH:mm" splits into dd, /, MM, /,
            // yyyy, space, HH, :, mm and, with localTime set, emits {dd_l}/{MM_l}/{yyyy_l}
            // {h24_l}:{mm_l}.
            for (String bit : splitFormat(dt.pattern)) {
                String tag;
                switch (bit) {
                    case "yyyy":
                        tag = dt.localTime ? YEARS_YYYY : YEARS_YYYY_UTC;
                        break;
                    case "yy":
                        tag = dt.localTime ? YEARS_YY : YEARS_YY_UTC;
                        break;
                    case "MM":
                        // There's no MMM or MMMM currently.
                        tag = dt.localTime ? MONTHS : MONTHS_UTC;
                        break;
                    case "dd":
                        tag = dt.localTime ? DAYS : DAYS_UTC;
                        break;
                    case "HH":
                        tag = dt.localTime ? HOURS_24 : HOURS_24_UTC;
                        break;
                    case "hh":
                        tag = dt.localTime ? HOURS_12 : HOURS_12_UTC;
                        break;
                    case "mm":
                        tag = dt.localTime ? MINUTES : MINUTES_UTC;
                        break;
                    case "a":
                        tag = dt.localTime ? AM : AM_UTC;
                        break;
                    case "ss":
                        tag = SECONDS; // There is no UTC/non-UTC variation for this
                        break;
                    // Unmatched pieces, including separators, quoted text and runs such as "M" or
                    // "yyy", are copied as they are, without the brace doubling that constants
                    // get.
                    default:
                        tag = bit;
                        break;
                }
                sb.append(tag);
            }
        }
    }

    @Override
    public void visitTimeZone(BurninTextFormat.TimeZone tz) {
        // PSS2 output always has a leading space and chooses only between name and offset.
        if (dialect == BurninTextFormatDialect.PSS2) {
            // There is no way of formatting as UTC on PSS2
            switch (tz.display) {
                // These case labels are constants of the display enum; the TZ_OFFSET label below
                // names the enum constant, not the string field of the same name.
                case TZ_NAME:
                    sb.append(" ").append(TZ_BEST);
                    break;
                default:
                    // Any other display falls back to the offset.
                    sb.append(" ").append(TZ_OFFSET);
                    break;
            }
        } else {
            // This one is only on PSSX.
            switch (tz.display) {
                case TZ_NAME:
                    sb.append(" ").append(tz.utc ? "UTC" : TZ_BEST);
                    break;
                // The ISO form has no leading space and joins directly onto the preceding text,
                // giving for example {mm_u}Z for UTC.
                case TZ_ISO:
                    sb.append(tz.utc ? "Z" : TZ_OFFSET_ISO);
                    break;
                // A display value other than these three appends nothing on PSSX.
                case TZ_OFFSET:
                    sb.append(" ").append(tz.utc ? "UTC" : TZ_OFFSET);
                    break;
            }
        }
    }

    /**
     * Splits a date pattern into runs of one repeated character, keeping text between single
     * quotes as its own piece. A quote flushes the current run and opens literal mode, inside
     * which characters are collected until the next quote; after that, the next character starts a
     * new piece only if it differs from the last collected one. For example "HH'h'mm" gives HH, h,
     * mm. A quote with nothing collected before it adds an empty piece, which later appends
     * nothing.
     */
    private static List<String> splitFormat(String format) {
        ArrayList<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder(8);
        boolean inQuote = false;

        for (char c : format.toCharArray()) {
            if (inQuote) {
                if (c == '\'') {
                    inQuote = false;
                } else {
                    sb.append(c);
                }
            } else {
                // Because && binds tighter than ||, this reads as: a quote, or a non-empty run
                // whose last character differs from c, flushes the run.
                if (c == '\'' || (sb.length() > 0) && (sb.charAt(sb.length() - 1) != c)) {
                    result.add(sb.toString());
                    sb.setLength(0);
                }
                if (c == '\'') {
                    inQuote = true;
                } else {
                    sb.append(c);
                }
            }
        }
        // Flushes the last run, and any text left open by an unclosed quote, since the loop adds a
        // run only when a later character breaks it.
        if (sb.length() > 0) {
            result.add(sb.toString());
        }

        return result;
    }

    @Override
    public void visitPrerecordingIndicator(BurninTextFormat.PrerecordingIndicator pr) {
        sb.append(PRE_RECORD);
    }

    @Override
    public void visitFrameCounter(BurninTextFormat.FrameCounter fc) {
        sb.append(FRAME);
    }

    @Override
    public void visitRecordingTime(BurninTextFormat.RecordingTime rect) {
        // The assert only acts with assertions enabled; without them a PSS2 writer still appends
        // these tokens, and a start value other than the two listed appends nothing.
        assert (dialect == BurninTextFormatDialect.PSSX); // Should be prevented even at the model level
        switch (rect.start) {
            case FIRST_FRAME:
                sb.append(RECTIME_FF);
                break;
            case RECORD_PRESSED:
                sb.append(RECTIME_USER);
                break;
            default:
                break;
        }
    }

    @Override
    public void visitOperatorName(BurninTextFormat.OperatorName oname) {
        sb.append(OPERATOR);
    }

    @Override
    public void visitGps(BurninTextFormat.Gps gps) {
        // Same assert as above; a type outside the four listed appends nothing.
        assert (dialect == BurninTextFormatDialect.PSSX); // Should be prevented even at the model level
        switch (gps.type) {
            case LAT:
                sb.append(GPS_LAT);
                break;
            case LON:
                sb.append(GPS_LON);
                break;
            case SPEED:
                sb.append(GPS_SPEED_MPS);
                break;
            case TRACK:
                sb.append(GPS_TRACK_DEG);
                break;
            default:
                break;
        }
    }

    @Override
    public void visitBatteryLevel(BurninTextFormat.BatteryLevel batteryLevel) {
        sb.append(BATTERY_LEVEL);
    }

    /**
     * The JSON formatter elements contribute nothing to the timecode track.
     */
    @Override
    public void visitJsonText(BurninTextFormat.JsonTextFormatter text) {

    }

    @Override
    public void visitJsonBoolean(BurninTextFormat.JsonBooleanFormatter bool) {

    }

    @Override
    public void visitJsonNumber(BurninTextFormat.JsonNumberFormatter number) {

    }
}
