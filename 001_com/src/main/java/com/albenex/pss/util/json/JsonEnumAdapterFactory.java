package com.albenex.pss.util.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * For enums annotated with {@link JsonEnumUnrecognisedDefault}: a value that names no constant
 * (e.g. one that a newer peer added) reads as the constant the annotation names, instead of null.
 * Names are otherwise those of Gson's own enum adapter (constant names or @SerializedName).
 */
public class JsonEnumAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Only concrete enum types; Enum itself has no constants. Returning null lets Gson try its
        // other factories.
        if (!Enum.class.isAssignableFrom(raw) || raw == Enum.class) {
            return null;
        }
        if (!raw.isEnum()) {
            // A constant with a body is an anonymous subclass, for which isEnum() is false; the
            // annotation sits on the declaring enum, its superclass.
            raw = raw.getSuperclass(); // a constant with a body
        }
        JsonEnumUnrecognisedDefault annotation = raw.getAnnotation(JsonEnumUnrecognisedDefault.class);
        if (annotation == null) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the delegate cannot be this adapter again.
        // valueOf throws IllegalArgumentException when the annotation names no constant.
        return withDefault(gson.getDelegateAdapter(this, type), (T) Enum.valueOf((Class) raw, annotation.value()));
    }

    /** The delegate's reading, with a name it doesn't know read as unrecognised. */
    public static <T> TypeAdapter<T> withDefault(final TypeAdapter<T> delegate, final T unrecognised) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // JSON null stays null; only a value that names no constant gets the default.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                T value = delegate.read(in);
                // Gson's enum adapter reads an unknown name as null.
                return value != null ? value : unrecognised;
            }
        };
    }
}
