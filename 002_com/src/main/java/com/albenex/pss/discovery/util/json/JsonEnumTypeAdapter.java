/*
 * Gson adapter that writes an enum as its constant name and reads a name back, returning a fixed
 * default for names the enum does not define.
 */
package com.albenex.pss.discovery.util.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class JsonEnumTypeAdapter<E extends Enum<E>> extends TypeAdapter<E> {

    private Class<E> enumType;
    private E defaultValue;

    public JsonEnumTypeAdapter(Class<E> enumType, E defaultValue) {
        this.enumType = enumType;
        this.defaultValue = defaultValue;
    }

    public JsonEnumTypeAdapter(Class<E> enumType, String defaultName) {
        // Enum.valueOf throws IllegalArgumentException if defaultName is not a constant of
        // enumType.
        this(enumType, Enum.valueOf(enumType, defaultName));
    }

    public void write(JsonWriter out, E value) throws IOException {
        out.value(value.name());
    }

    public E read(JsonReader in) throws IOException {
        try {
            // For example, reading "PURPLE" for an enum without that constant catches the
            // exception and returns defaultValue.
            return Enum.valueOf(enumType, in.nextString());
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }
}
