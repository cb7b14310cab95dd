/*
 * Converts java.util.Date values to and from JSON for Gson. The transport version given at
 * construction picks only the written form, while reading accepts a number or ISO text under any
 * version.
 */
package com.albenex.pss.util.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Dates of the transport formats: from TRANSPORT_V2 on, milliseconds since the epoch; before it,
 * ISO-8601 text in UTC with milliseconds. Either form is read whatever the version.
 */
public class JsonDateAdaptor implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private final int transportVersion;

    public JsonDateAdaptor(int transportVersion) {
        this.transportVersion = transportVersion;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // For example, at TRANSPORT_V2 or later a date writes as the number 1709633730123. Below
        // that version the same date writes as "2024-03-05T10:15:30.123Z".
        if (transportVersion >= Transport.TRANSPORT_V2) {
            return new JsonPrimitive(src.getTime());
        }
        return new JsonPrimitive(ISO8601Utils.format(src, true));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonPrimitive p = json.getAsJsonPrimitive();
        // A JSON number is always read as epoch milliseconds. Anything else must be ISO text, and
        // a JSON object or array fails already in getAsJsonPrimitive.
        if (p.isNumber()) {
            return new Date(p.getAsLong());
        }
        try {
            return ISO8601Utils.parse(p.getAsString(), new ParsePosition(0));
        } catch (ParseException e) {
            // The ParseException is wrapped so that Gson callers get a JsonParseException that
            // carries the rejected text.
            throw new JsonParseException("Not a date: " + p.getAsString(), e);
        }
    }
}
