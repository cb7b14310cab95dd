package com.albenex.devAgent.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * The Gson of the device agent protocol: dates travel as milliseconds since the epoch (as the
 * server's API sends them), and a name that an enum with an "unrecognised" constant doesn't know
 * reads as that constant. Gson instances are thread-safe, so one is shared.
 */
public class GsonFactory {

    private static final String UNRECOGNISED = "unrecognised";

    private static final TypeAdapter<Date> DATE_ADAPTER = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Date(in.nextLong());
        }
    };

    private static final TypeAdapterFactory UNRECOGNISED_ENUMS = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!raw.isEnum()) {
                return null;
            }
            Object unrecognised = null;
            for (Object c : raw.getEnumConstants()) {
                if (UNRECOGNISED.equals(((Enum) c).name())) {
                    unrecognised = c;
                }
            }
            if (unrecognised == null) {
                return null;
            }
            final T fallback = (T) unrecognised;
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    T value = delegate.read(in);
                    return value != null ? value : fallback;
                }
            };
        }
    };

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, DATE_ADAPTER)
            .registerTypeAdapterFactory(UNRECOGNISED_ENUMS)
            .create();

    public static Gson getGson() {
        return GSON;
    }
}
