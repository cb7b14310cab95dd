package com.albenex.pss.util.json.adapters;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * A Date as ISO-8601 text in UTC to the second, e.g. "2024-03-05T10:15:30Z"; read as
 * DateToIsoTimeTypeAdapter reads.
 */
public class DateToIsoTimeSecsTypeAdapter extends DateToIsoTimeTypeAdapter {

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Milliseconds are dropped, not rounded: 10:15:30.999 writes "10:15:30Z", so a round
            // trip loses up to 999 ms.
            out.value(ISO_TIMESTAMP_SECS_FORMAT.format(value.toInstant()));
        }
    }
}
