package com.albenex.devAgent.impl;

import com.albenex.pss.util.json.JsonEnumAdapterFactory;
import com.albenex.pss.util.json.adapters.DateToTimestampTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

/**
 * The Gson of the device agent protocol: dates travel as milliseconds since the epoch (as the
 * server's API sends them), and a name that an enum with an "unrecognised" constant doesn't know
 * reads as that constant. Gson instances are thread-safe, so one is shared.
 */
public class GsonFactory {

    private static final String UNRECOGNISED = "unrecognised";

    private static final TypeAdapterFactory UNRECOGNISED_ENUMS = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            // Returning null for a non-enum type lets Gson use its other adapters for it.
            if (!raw.isEnum()) {
                return null;
            }
            Object unrecognised = null;
            // The match is on Enum.name() and is exact, so a constant named with different case
            // does not count.
            for (Object c : raw.getEnumConstants()) {
                if (UNRECOGNISED.equals(((Enum) c).name())) {
                    unrecognised = c;
                }
            }
            // An enum without that constant keeps Gson's own enum handling.
            if (unrecognised == null) {
                return null;
            }
            // getDelegateAdapter skips this factory, so the wrapped adapter is the one Gson would
            // otherwise have used rather than this factory again.
            return JsonEnumAdapterFactory.withDefault(gson.getDelegateAdapter(this, type), (T) unrecognised);
        }
    };

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter())
            .registerTypeAdapterFactory(UNRECOGNISED_ENUMS)
            .create();

    public static Gson getGson() {
        return GSON;
    }
}
