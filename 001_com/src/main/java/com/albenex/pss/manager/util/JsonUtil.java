/*
 * Wraps one shared Gson built by ConfigGsonBuilder for serialize and deserialize calls that let
 * null through, and writes change records shaped as name: {"new": ..., "old": ...} into a
 * JsonWriter.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Utils to wrap a global {@link Gson} instance and write differences with a {@link JsonWriter}.
 */
public class JsonUtil {

    private JsonUtil() {}
    private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();

    /**
     * Writes a property name first, so the writer must already be inside an open object; both
     * strings go through trimToEmpty before being written.
     */
    public static void writeDifference(String name, String newValue, String oldValue, JsonWriter writer) throws IOException {
        writer.name(name);
        writer.beginObject();
        writer.name("new");
        writer.value(StringUtil.trimToEmpty(newValue));
        writer.name("old");
        writer.value(StringUtil.trimToEmpty(oldValue));
        writer.endObject();
    }

    public static void writeDifference(String name, boolean newValue, boolean oldValue, JsonWriter writer) throws IOException {
        writer.name(name);
        writer.beginObject();
        writer.name("new");
        writer.value(newValue);
        writer.name("old");
        writer.value(oldValue);
        writer.endObject();
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        // Input that StringUtil.isEmpty reports as empty gives null without calling Gson.
        return StringUtil.isEmpty(json) ? null : GSON.fromJson(json, clazz);
    }

    public static <T> String serialize(T object) {
        // A null object returns null rather than Gson's "null" text.
        return object == null ? null : GSON.toJson(object);
    }

}
