/*
 * Converts a LocalDate to and from a JSON number of epoch milliseconds, using DateUtil's
 * UTC-midnight conversions in each direction.
 */
package com.albenex.pss.util.json.adapters;

import com.albenex.pss.util.DateUtil;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Date;

/**
 * A LocalDate as the timestamp (milliseconds since the epoch) of UTC midnight at its start.
 */
public class UtcMidnightDateLocalDateTimestampTypeAdapter extends TypeAdapter<LocalDate> {

    @Override
    public void write(JsonWriter out, LocalDate value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // The number written is getTime of the Date that DateUtil returns for the date.
            out.value(DateUtil.localDateToUtcMidnightDate(value).getTime());
        }
    }

    @Override
    public LocalDate read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // The JSON value must be a whole number that fits a long, or nextLong throws.
        return DateUtil.utcMidnightDateToLocalDate(new Date(in.nextLong()));
    }
}
