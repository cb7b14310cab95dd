package com.albenex.pss.discovery.util.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Gives enums annotated with JsonEnumUnrecognisedDefault a JsonEnumTypeAdapter, so a name this
 * side does not know reads as the named default; other types are left to Gson.
 */
public class JsonEnumAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Returning null hands the type back to Gson's other factories.
        if (!Enum.class.isAssignableFrom(raw) || raw == Enum.class) {
            return null;
        }
        if (!raw.isEnum()) {
            // A constant with a body has an anonymous subclass as its class, and the annotation is
            // on the enum above it.
            raw = raw.getSuperclass(); // a constant with a body
        }
        JsonEnumUnrecognisedDefault annotation = raw.getAnnotation(JsonEnumUnrecognisedDefault.class);
        if (annotation == null) {
            return null;
        }
        // With nullSafe, JSON null reads as null and a null value writes as null without reaching
        // the adapter.
        return (TypeAdapter<T>) new JsonEnumTypeAdapter((Class) raw, annotation.value()).nullSafe();
    }
}
