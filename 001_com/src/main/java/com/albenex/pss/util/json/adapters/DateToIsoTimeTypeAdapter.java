/*
 * Writes a Date with the base class's millisecond UTC formatter and reads text through parseDate.
 * The seconds subclass overrides only write, so it reads the same way.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * A Date as ISO-8601 text in UTC with milliseconds, e.g. "2024-03-05T10:15:30.123Z".
 */
public class DateToIsoTimeTypeAdapter extends BaseIsoTimeTypeAdapter<Date> {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // The formatter carries the UTC zone, which lets it format an Instant. For example, 0
            // ms writes as "1970-01-01T00:00:00.000Z".
            out.value(ISO_TIMESTAMP_FORMAT.format(value.toInstant()));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that parseDate cannot read throws JsonSyntaxException.
        return parseDate(in.nextString());
    }
}
