package com.albenex.pss.util.json.adapters;

import com.albenex.pss.manager.metadata.ObjectWithGsonOverrides;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Makes Gson use ObjectWithGsonOverridesTypeAdapter for every ObjectWithGsonOverrides type and
 * subtype, and returns null for other types so Gson keeps searching its other factories.
 */
public class ObjectWithGsonOverridesTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (ObjectWithGsonOverrides.class.isAssignableFrom(type.getRawType())) {
            // getDelegateAdapter skips this factory, so the wrapper gets Gson's ordinary adapter
            // instead of wrapping itself without end.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return (TypeAdapter<T>) new ObjectWithGsonOverridesTypeAdapter(gson, delegate);
        } else {
            return null;
        }
    }

}
