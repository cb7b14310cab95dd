/*
 * Gson serializer and deserializer that write any Date as epoch milliseconds. Reading builds the
 * exact class requested.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A Date (or java.sql.Date, Timestamp: whichever type it is registered for) as milliseconds since
 * the epoch.
 */
public class DateToTimestampTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Only whole milliseconds are written, so a Timestamp's nanoseconds below a millisecond
        // are lost.
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A value that cannot be read as a long number, such as ISO text, fails here.
        long ms = json.getAsLong();
        // Only the exact classes are matched. For example, 1000 read for a Timestamp field becomes
        // a Timestamp at one second past the epoch, not a plain Date the field couldn't hold.
        if (typeOfT == Timestamp.class) {
            return new Timestamp(ms);
        }
        if (typeOfT == java.sql.Date.class) {
            return new java.sql.Date(ms);
        }
        return new Date(ms);
    }
}
