/*
 * Converts a LocalDate to and from plain ISO date text, with JSON null kept as null both ways.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;

/**
 * A LocalDate as ISO-8601 text, e.g. "2024-03-05".
 */
public class DateToIsoLocalDateTypeAdapter extends TypeAdapter<LocalDate> {

    @Override
    public void write(JsonWriter out, LocalDate value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public LocalDate read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that is not an ISO local date throws DateTimeParseException, not a Gson exception.
        return LocalDate.parse(in.nextString());
    }
}
