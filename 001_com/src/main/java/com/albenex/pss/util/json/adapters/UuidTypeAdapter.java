/*
 * Converts a UUID to and from its text form, with null kept as null.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;

/**
 * A UUID as its canonical lower-case text.
 */
public class UuidTypeAdapter extends TypeAdapter<UUID> {

    @Override
    public void write(JsonWriter out, UUID value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // UUID.toString gives the 36-character hyphenated hex form.
            out.value(value.toString());
        }
    }

    @Override
    public UUID read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Malformed text throws IllegalArgumentException, not a Gson exception.
        return UUID.fromString(in.nextString());
    }
}
