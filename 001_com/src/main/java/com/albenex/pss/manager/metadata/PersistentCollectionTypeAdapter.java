/*
 * Gson adapter for every Collection type. It writes null in place of a Hibernate collection that
 * has not been loaded, so serialising never forces a load. Loaded and ordinary collections go to
 * the delegate, and reading delegates unchanged.
 */
package com.albenex.pss.manager.metadata;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;

import org.hibernate.Hibernate;

/**
 * GSON Adapter for persistent collections that hides uninitialised ones
 */
public class PersistentCollectionTypeAdapter extends TypeAdapter<Collection<?>> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // getDelegateAdapter skips this factory, so the wrapped adapter is Gson's usual collection
      // adapter and cannot recurse back here.
      return (Collection.class.isAssignableFrom(type.getRawType()))
          ? (TypeAdapter<T>) new PersistentCollectionTypeAdapter((TypeAdapter<Object>)gson.getDelegateAdapter(this, type))
          : null;
    }
  };

  private final TypeAdapter<Object> delegate;

  PersistentCollectionTypeAdapter(TypeAdapter<Object> delegate) {
    this.delegate = delegate;
  }

  @Override
  public void write(JsonWriter out, Collection<?> value) throws IOException {
    // Null and unloaded collections both become JSON null, so the output cannot tell them apart.
    if (value == null || !Hibernate.isInitialized(value)) {
      out.nullValue();
    } else {
      delegate.write(out, value);
    }
  }

  @Override
  public Collection<?> read(JsonReader in) throws IOException {
    return (Collection<?>)delegate.read(in);
  }
}
