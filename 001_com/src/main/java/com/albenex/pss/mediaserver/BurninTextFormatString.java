/*
 * Converts between a template string with brace tags such as {serial} or {dt:pattern} and a
 * BurninTextFormat, in both directions. fromString scans left to right and gathers literal text in
 * a buffer. That buffer becomes a Constant formatter whenever a tag is found or the input ends,
 * and each tag name, with any text after its first colon, maps to one formatter. toString walks a
 * format with the FormatStringBuilder visitor, which writes each formatter back as its tag. It
 * doubles '{' in constant text and leaves out a date pattern equal to the default fromString
 * applies.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.mediaserver.BurninTextFormat.BatteryLevel;
import com.albenex.pss.mediaserver.BurninTextFormat.Constant;
import com.albenex.pss.mediaserver.BurninTextFormat.DateTime;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceDid;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceName;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceSerial;
import com.albenex.pss.mediaserver.BurninTextFormat.FrameCounter;
import com.albenex.pss.mediaserver.BurninTextFormat.Gps;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonBooleanFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonNumberFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonTextFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.OperatorName;
import com.albenex.pss.mediaserver.BurninTextFormat.PrerecordingIndicator;
import com.albenex.pss.mediaserver.BurninTextFormat.RecordingTime;
import com.albenex.pss.mediaserver.BurninTextFormat.TimeZone;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;

public class BurninTextFormatString {

    private static final Log LOG = Log.makeLog();

    /**
     * Convert a string containing supported format scheme{name[:options]} to
     * a format.
     *
     * @param format String containing supported format scheme
     */
    public static BurninTextFormat fromString(String format) {
        // formatters receives output in source order, while constant holds literal text not yet
        // emitted, so adjacent literal runs and escaped braces merge into a single Constant.
        ArrayList<BurninTextFormat.Formatter> formatters = new ArrayList<>();
        StringBuilder constant = new StringBuilder();
        int pos = 0;
        // pos is the index of the first unconsumed character; each pass either consumes text up to
        // and including one tag or escape, or ends the loop.
        while (pos < format.length()) {
            // find next tag/scheme start position(open brace)
            int openBracket = format.indexOf('{', pos);

            // if a tag/scheme is not found, stop and end the proc.
            if (openBracket == -1) {
                // No further tags, so the rest is literal; it is flushed by the final check after
                // the loop.
                constant.append(format, pos, format.length());
                break;
            }

            // copy the text before the tag/scheme as constant till now
            if (openBracket > pos) {
                constant.append(format, pos, openBracket);
            }
            // A '{' as the very last character stops parsing; the text gathered before it is still
            // emitted after the loop, but the brace itself is dropped.
            if (openBracket + 1 >= format.length()) {
                LOG.info("Invalid burnin format: { at end of format: %s", format);
                break;
            }
            // Escape: for "a{{b" the constant becomes "a{" and pos skips both braces, so "b" is
            // read as plain text on the next pass.
            if (format.charAt(openBracket + 1) == '{') {
                // if there are two open braces together, use one open brace as constant.
                // This allows escaping the open bracket to be used as a constant str
                constant.append('{');
                pos = openBracket + 2;
                continue;
            }

            // Check if there is a closing bracket for the open brace
            int closeBracket = format.indexOf('}', openBracket + 1);
            // With no '}' after this brace, everything from the brace onwards is discarded, though
            // literal text already gathered is still flushed after the loop.
            if (closeBracket == -1) {
                // Couldn't find the closing brace
                LOG.info("Invalid burnin format: missing close bracket: %s", format);
                break;
            }
            // a tag/scheme is found, add the constant text till now as a constant formatter
            if (constant.length() > 0) {
                // Emitting the pending literal before the tag keeps the formatter order the same
                // as the order in the string.
                formatters.add(new BurninTextFormat.Constant(constant.toString()));
                constant.setLength(0);
            }

            // start identifying the scheme/tag and add to supported formatter
            String symbol = format.substring(openBracket + 1, closeBracket);
            String arg = null;
            // check for the parameter/option for the scheme
            int colonIndex = symbol.indexOf(':');
            // Only the first colon splits, so "{dt:HH:mm}" gives symbol "dt" and arg "HH:mm";
            // without a colon arg stays null.
            if (colonIndex != -1) {
                arg = symbol.substring(colonIndex + 1);
                symbol = symbol.substring(0, colonIndex);
            }
            // check for supported schemes like serial, name, date format, camera frame no, etc
            switch (symbol) {
                case "serial":
                    formatters.add(new BurninTextFormat.DeviceSerial());
                    break;
                case "name":
                    formatters.add(new BurninTextFormat.DeviceName());
                    break;
                case "did":
                    formatters.add(new BurninTextFormat.DeviceDid());
                    break;
                // "dt" passes true and "dtu" passes false to DateTime; toString maps that same
                // flag back to the tag name. An empty or absent option falls back to the default
                // pattern.
                case "dt":
                    formatters.add(new BurninTextFormat.DateTime(StringUtil.defaultIfEmpty(arg, "dd/MM/yyyy HH:mm:ss 'UTC'Z"), true));
                    break;
                case "dtu":
                    formatters.add(new BurninTextFormat.DateTime(StringUtil.defaultIfEmpty(arg, "dd/MM/yyyy HH:mm:ss 'UTC'Z"), false));
                    break;
                case "tz":
                case "tzu":
                    // tz and tzu share option parsing; the boolean records whether the tag was
                    // tzu, and TZ_OFFSET is used when no display value comes from arg.
                    TimeZone.TimeZoneDisplay display =
                            ObjectUtil.orElse(StringUtil.parseEnumValueIgnoringCase(TimeZone.TimeZoneDisplay.class, arg), TimeZone.TimeZoneDisplay.TZ_OFFSET);
                    formatters.add(new BurninTextFormat.TimeZone("tzu".equals(symbol), display));
                    break;
                case "pr":
                    formatters.add(new BurninTextFormat.PrerecordingIndicator());
                    break;
                // rt_ff and rt_pt differ only in the recording-time start they select, first frame
                // or record pressed.
                case "rt_ff":
                    formatters.add(new BurninTextFormat.RecordingTime(TimecodeTrackConfigAdto.TimecodeTrackRecordingTimeStart.FIRST_FRAME));
                    break;
                case "rt_pt":
                    formatters.add(new BurninTextFormat.RecordingTime(TimecodeTrackConfigAdto.TimecodeTrackRecordingTimeStart.RECORD_PRESSED));
                    break;
                case "frame":
                    formatters.add(new BurninTextFormat.FrameCounter());
                    break;
                case "op":
                    // The raw option text, possibly null, is handed to OperatorName, which turns
                    // it into its min and max lengths.
                    formatters.add(new BurninTextFormat.OperatorName(arg));
                    break;
                case "gps_lat":
                    formatters.add(new BurninTextFormat.Gps(BurninTextFormat.Gps.GpsType.LAT));
                    break;
                case "gps_lon":
                    formatters.add(new BurninTextFormat.Gps(BurninTextFormat.Gps.GpsType.LON));
                    break;
                case "gps_speed_mps":
                    formatters.add(new BurninTextFormat.Gps(BurninTextFormat.Gps.GpsType.SPEED));
                    break;
                case "gps_track_deg":
                    formatters.add(new BurninTextFormat.Gps(BurninTextFormat.Gps.GpsType.TRACK));
                    break;
                case "battery_level":
                    formatters.add(new BurninTextFormat.BatteryLevel());
                    break;
                case "json_text":
                    formatters.add(new JsonTextFormatter(arg));
                    break;
                case "json_number":
                    formatters.add(new JsonNumberFormatter(arg));
                    break;
                case "json_boolean":
                    formatters.add(new JsonBooleanFormatter(arg));
                    break;
                // An unknown tag is logged and produces nothing, but the literal before it was
                // already flushed, so "a{x}b" yields two Constants, "a" and "b".
                default:
                    LOG.info("Invalid burnin format: unexpected {%s}", symbol);
                    break;
            }

            // Parsing resumes just past the closing brace.
            pos = closeBracket + 1;
        }
        // Flushes the trailing literal text, including text left when parsing stopped early on a
        // malformed tag.
        if (constant.length() > 0) {
            formatters.add(new BurninTextFormat.Constant(constant.toString()));
        }
        return new BurninTextFormat(formatters);
    }

    /**
     * Convert a BurninTextFormat to its string representation (using braces for
     * tags/schemes).
     *
     * @param fmt BurninTextFormat having constant and formatters
     * @return string format of BurninTextFormat
     */
    public static String toString(BurninTextFormat fmt) {
        // The visitor appends one piece per formatter to its shared builder as accept walks the
        // format.
        FormatStringBuilder fsb = new FormatStringBuilder();
        fmt.accept(fsb);
        return fsb.sb.toString();
    }

    private static class FormatStringBuilder implements BurninTextFormatVisitor {

        StringBuilder sb = new StringBuilder();

        @Override
        public void visitConstant(Constant constant) {
            // Doubling each '{' lets fromString read it back as a literal brace rather than the
            // start of a tag.
            sb.append(constant.str.replace("{", "{{"));
        }

        @Override
        public void visitDeviceSerial(DeviceSerial serial) {
            sb.append("{serial}");
        }

        @Override
        public void visitDeviceName(DeviceName name) {
            sb.append("{name}");
        }

        @Override
        public void visitDeviceDid(DeviceDid did) {
            sb.append("{did}");
        }

        @Override
        public void visitDateTime(DateTime dt) {
            if (dt.localTime) {
                sb.append("{dt");
            } else {
                sb.append("{dtu");
            }
            // The default pattern is omitted, so a DateTime parsed from "{dt:dd/MM/yyyy HH:mm:ss
            // 'UTC'Z}" is written back as just "{dt}".
            if (!dt.pattern.equals("dd/MM/yyyy HH:mm:ss 'UTC'Z")) {
                sb.append(':').append(dt.pattern);
            }
            sb.append('}');
        }

        @Override
        public void visitTimeZone(TimeZone tz) {
            // The display option is always written, using the string form of tz.display, even when
            // it is the TZ_OFFSET value fromString falls back to.
            sb.append("{").append(tz.utc ? "tzu" : "tz").append(":").append(tz.display).append("}");
        }

        @Override
        public void visitPrerecordingIndicator(PrerecordingIndicator pr) {
            sb.append("{pr}");
        }

        @Override
        public void visitFrameCounter(FrameCounter fc) {
            sb.append("{frame}");
        }

        @Override
        public void visitRecordingTime(RecordingTime rect) {
            // There is no default branch, so any other start value appends nothing.
            switch (rect.start) {
                case FIRST_FRAME:
                    sb.append("{rt_ff}");
                    break;
                case RECORD_PRESSED:
                    sb.append("{rt_pt}");
                    break;
            }
        }

        @Override
        public void visitOperatorName(OperatorName op) {
            sb.append("{op");
            // A minimum of 0 with a maximum of 16 writes a bare "{op}". Equal limits write one
            // number, e.g. 5 and 5 give "{op:5}", while 2 and 10 give "{op:2-10}".
            if (op.minChars != 0 || op.maxChars != 16) {
                if (op.minChars == op.maxChars) {
                    sb.append(':').append(op.minChars);
                } else {
                    sb.append(':').append(op.minChars).append('-').append(op.maxChars);
                }
            }
            sb.append('}');
        }

        @Override
        public void visitGps(Gps gps) {
            // As with recording time, a type not listed here appends nothing.
            switch (gps.type){
                case LAT:
                    sb.append("{gps_lat}");
                    break;
                case LON:
                    sb.append("{gps_lon}");
                    break;
                case TRACK:
                    sb.append("{gps_track_deg}");
                    break;
                case SPEED:
                    sb.append("{gps_speed_mps}");
                    break;
            }
        }

        @Override
        public void visitBatteryLevel(BatteryLevel batteryLevel) {
            sb.append("{battery_level}");
        }

        @Override
        public void visitJsonText(JsonTextFormatter text) {
            sb.append("{json_text:").append(text.element).append("}");
        }

        @Override
        public void visitJsonBoolean(JsonBooleanFormatter bool) {
            // The element and the two display texts are joined with semicolons inside a single
            // json_boolean tag.
            sb.append("{json_boolean:").append(bool.element)
                    .append(";").append(bool.positiveText)
                    .append(";").append(bool.negativeText).append("}");
        }

        @Override
        public void visitJsonNumber(JsonNumberFormatter number) {
            sb.append("{json_number:").append(number.element).append("}");
        }

    }

}
