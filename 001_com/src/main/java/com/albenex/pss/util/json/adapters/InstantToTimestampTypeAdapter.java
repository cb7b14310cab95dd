/*
 * Converts an Instant to and from a JSON number of epoch milliseconds, with null kept as null.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/**
 * An Instant as milliseconds since the epoch.
 */
public class InstantToTimestampTypeAdapter extends TypeAdapter<Instant> {

    @Override
    public void write(JsonWriter out, Instant value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Precision below a millisecond is dropped. An Instant outside the long millisecond
            // range throws ArithmeticException.
            out.value(value.toEpochMilli());
        }
    }

    @Override
    public Instant read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // For example, 1500 reads as 1970-01-01T00:00:01.500Z.
        return Instant.ofEpochMilli(in.nextLong());
    }
}
