/*
 * Converts a LocalTime to and from ISO time text, with null kept as null.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalTime;

/**
 * A LocalTime as ISO-8601 text, e.g. "06:30" or "06:30:15".
 */
public class LocalTimeTypeAdapter extends TypeAdapter<LocalTime> {

    @Override
    public void write(JsonWriter out, LocalTime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Zero seconds are omitted, so the text is "06:30". Nonzero nanoseconds add a
            // fraction, as in "06:30:15.5".
            out.value(value.toString());
        }
    }

    @Override
    public LocalTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Accepts each form that write produces.
        return LocalTime.parse(in.nextString());
    }
}
