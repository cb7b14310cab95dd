/*
 * Gson adapter that writes a wrapped Date as a string produced by the inherited
 * ISO_TIMESTAMP_FORMAT and reads it back through the inherited parseDate. Writing a null wrapper
 * and writing a wrapper with a null date both produce JSON null. Reading JSON null gives a null
 * wrapper, not a wrapper holding a null date.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class IsoDateToTimestampTypeAdapter extends BaseIsoTimeTypeAdapter<IsoDateToTimestampTypeAdapter.WrappedIsoGsonDate> {

    @Override
    public void write(JsonWriter out, WrappedIsoGsonDate value) throws IOException {

        if (value == null || value.date == null) {
            out.nullValue();
        } else {
            final String str = ISO_TIMESTAMP_FORMAT.format(value.date.toInstant());
            out.value(str);
        }

    }

    @Override
    public WrappedIsoGsonDate read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            // The null token must be consumed, or the reader would stay positioned on it for the
            // next value.
            in.nextNull();
            return null;
        }

        return new WrappedIsoGsonDate(parseDate(in.nextString()));

    }

    public static class WrappedIsoGsonDate {

        /**
         * Null only when built that way; write treats it like a null wrapper.
         */
        private Date date;

        protected WrappedIsoGsonDate() {
        }

        public WrappedIsoGsonDate(Date date) {
            this.date = date;
        }

    }

}
