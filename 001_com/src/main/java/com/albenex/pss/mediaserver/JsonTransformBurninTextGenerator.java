/*
 * Turns a JSON object into burn-in text by passing a visitor to a burnin format, and the visitor
 * appends one piece of text per element it is called for. The format either comes from the
 * constructor or is parsed once from the format string on first use and then reused.
 * decodeSubtitle builds the JSON from a data track frame, and render can also be called directly
 * with an object. Only JSON field and constant elements produce text; the device, time, GPS and
 * similar visits append nothing.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.codec.SubtitleDecoder;
import com.albenex.pss.util.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;

/**
 * Generates burnin text for a JSON transform request using a local burnin format string.
 */
public class JsonTransformBurninTextGenerator {
    
    private static final Log LOG = Log.makeLog();
    
    private final String syntheticBurnFormatStr;
    /**
     * Not final because a null passed to the constructor is replaced by the parsed format string
     * on the first render.
     */
    private BurninTextFormat syntheticBurnFormat;
    
    public JsonTransformBurninTextGenerator(String syntheticBurnFormatStr, BurninTextFormat syntheticBurnFormat) {
        this.syntheticBurnFormatStr = syntheticBurnFormatStr;
        this.syntheticBurnFormat = syntheticBurnFormat;
    }
    
    /**
     * getAsJsonObject throws IllegalStateException when the text parses to something other than an
     * object, such as an array. In that case, as with malformed JSON, the frame renders from an
     * empty object, so text and boolean fields show "?" and number fields show "0".
     */
    public String decodeSubtitle(ByteBuffer dataTrackFrame) {
        JsonObject json;
        try {
            json = JsonParser.parseString(SubtitleDecoder.decodeSubtitle(dataTrackFrame)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            LOG.error(e, "Failed to parse subtitle track as JSON for JSON transform");
            json = new JsonObject();
        }
        return render(json);
    }
    
    /**
     * A fresh Renderer per call keeps the output buffer and the JSON of separate renders apart.
     * The format's accept call drives the visit methods below, which fill the buffer.
     */
    public String render(JsonObject json) {
        Renderer renderer = new Renderer(json);
        getBurninFormat().accept(renderer);
        return renderer.sb.toString();
    }
    
    /**
     * Parses the format string only while no format is held, then caches the result so later
     * renders skip the parse.
     */
    private BurninTextFormat getBurninFormat() {
        if (syntheticBurnFormat == null) {
            syntheticBurnFormat = BurninTextFormatString.fromString(syntheticBurnFormatStr);
        }
        return syntheticBurnFormat;
    }
    
    private static class Renderer implements BurninTextFormatVisitor {

        StringBuilder sb = new StringBuilder();
        JsonObject json;
        
        public Renderer(JsonObject json) {
            this.json = json;
        }
        
        @Override
        public void visitJsonText(BurninTextFormat.JsonTextFormatter text) {
            // A missing, JSON null or object-valued field renders as "?" rather than failing the
            // whole line.
            JsonElement value = json.get(text.element);
            if (value != null && !value.isJsonNull() && !value.isJsonObject()) {
                sb.append(value.getAsString());
            } else {
                sb.append("?");
            }
        }

        @Override
        public void visitJsonBoolean(BurninTextFormat.JsonBooleanFormatter formatter) {
            JsonElement bool = json.get(formatter.element);
            if (bool != null && !bool.isJsonNull() && !bool.isJsonObject()) {
                try {
                    // The value is truncated to an int before the test, so 1 and 1.7 give
                    // positiveText while 0, 2 or -1 give negativeText. A string that does not
                    // parse as a number is logged and rendered as "ERR".
                    sb.append(bool.getAsNumber().intValue() == 1 ? formatter.positiveText : formatter.negativeText);
                } catch (NumberFormatException e) {
                    LOG.error(e, "JSON field \"%s\" could not be parsed as a boolean: %s", formatter.element, bool);
                    sb.append("ERR");
                }
            } else {
                sb.append("?");
            }
        }
        
        @Override
        public void visitJsonNumber(BurninTextFormat.JsonNumberFormatter formatter) {
            JsonElement number = json.get(formatter.element);
            // An empty string counts as absent, so a missing, null, object or "" field renders as
            // "0".
            if (number != null && !number.isJsonNull() && !number.isJsonObject() && !number.getAsString().isEmpty()) {
                try {
                    // Always two decimals in the default locale, so 3.14159 becomes "3.14" and 5
                    // becomes "5.00".
                    sb.append(String.format("%.2f", number.getAsNumber().doubleValue()));
                } catch (NumberFormatException e) {
                    LOG.error(e, "JSON field \"%s\" could not be parsed as a number: %s", formatter.element, number);
                    sb.append("ERR");
                }
            } else {
                sb.append("0");
            }
        }

        @Override
        public void visitConstant(BurninTextFormat.Constant constant) {
            sb.append(constant.str);
        }

        /**
         * This and the visits below append nothing, so those format elements leave no trace in
         * JSON transform output.
         */
        @Override
        public void visitDeviceSerial(BurninTextFormat.DeviceSerial serial) {
        }

        @Override
        public void visitDeviceName(BurninTextFormat.DeviceName name) {
        }

        @Override
        public void visitDeviceDid(BurninTextFormat.DeviceDid did) {
        }

        @Override
        public void visitDateTime(BurninTextFormat.DateTime dt) {
        }

        @Override
        public void visitTimeZone(BurninTextFormat.TimeZone tz) {
        }

        @Override
        public void visitPrerecordingIndicator(BurninTextFormat.PrerecordingIndicator pr) {
        }

        @Override
        public void visitFrameCounter(BurninTextFormat.FrameCounter fc) {
        }

        @Override
        public void visitRecordingTime(BurninTextFormat.RecordingTime rt) {
        }

        @Override
        public void visitOperatorName(BurninTextFormat.OperatorName operator) {
        }

        @Override
        public void visitGps(BurninTextFormat.Gps gps) {
        }

        @Override
        public void visitBatteryLevel(BurninTextFormat.BatteryLevel batteryLevel) {
        }
    }
}
