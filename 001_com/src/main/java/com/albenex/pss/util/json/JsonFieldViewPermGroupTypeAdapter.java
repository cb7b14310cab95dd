/*
 * Writes a FieldPermGroup as its constant name and reads text back by matching it, ignoring case,
 * against each constant's name or its name field. Text that matches neither fails the read.
 */
package com.albenex.pss.util.json;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A field view permission group by its constant name ("ONE"); reading also takes any case, and the
 * group's display name ("Access Group One").
 */
public class JsonFieldViewPermGroupTypeAdapter extends TypeAdapter<CustomField.FieldPermGroup> {

    @Override
    public void write(JsonWriter out, CustomField.FieldPermGroup value) throws IOException {
        // JSON null round-trips through the NULL branch of read.
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.name());
        }
    }

    @Override
    public CustomField.FieldPermGroup read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Surrounding spaces are trimmed, so " one " still matches ONE.
        String text = in.nextString().trim();
        // Constants are tried in declaration order, and the first whose constant name or name
        // field matches wins.
        for (CustomField.FieldPermGroup g : CustomField.FieldPermGroup.values()) {
            if (g.name().equalsIgnoreCase(text) || g.name.equalsIgnoreCase(text)) {
                return g;
            }
        }
        // Unknown text is an error here, never null or a default constant.
        throw new JsonParseException("Unknown permission group: " + text);
    }
}
