package com.albenex.pss.util.json.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads any JSON as a generic tree (a JsonElement) whose numbers keep their text, so that an
 * integer written back stays an integer (Gson's Object adapter would make 5 into 5.0).
 */
public class IntPreservedObjectTypeAdapter extends TypeAdapter<Object> {

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // The value must be a JsonElement, as read() returns; any other object throws
            // ClassCastException.
            Streams.write((JsonElement) value, out);
        }
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        // JSON null reads as JsonNull, not as Java null.
        return JsonParser.parseReader(in);
    }
}
