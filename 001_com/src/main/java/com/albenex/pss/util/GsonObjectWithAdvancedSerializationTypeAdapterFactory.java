package com.albenex.pss.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Gson factory that wraps the reflective adapter of any GsonObjectWithAdvancedSerialization type,
 * adding hooks before serialization and before and after deserialization.
 */
public class GsonObjectWithAdvancedSerializationTypeAdapterFactory implements TypeAdapterFactory {
	/**
	 * Backing reader for the proxy JsonReader; every overridden method delegates to the real
	 * reader, so any call reaching this one means an override is missing.
	 */
	private static final Reader UNREADABLE_READER = new Reader() {
		@Override
		public int read(char[] buffer, int offset, int count) throws IOException {
			throw new AssertionError();
		}

		@Override
		public void close() throws IOException {
			throw new AssertionError();
		}
	};

	private static Field constructorField;
	private static Field boundFieldsField;
	private static Constructor<ReflectiveTypeAdapterFactory.Adapter> adapterConstructor;
	static {
		try {
			constructorField = ReflectiveTypeAdapterFactory.Adapter.class.getDeclaredField("constructor");
			constructorField.setAccessible(true);
			boundFieldsField = ReflectiveTypeAdapterFactory.Adapter.class.getDeclaredField("boundFields");
			boundFieldsField.setAccessible(true);
			adapterConstructor = ReflectiveTypeAdapterFactory.Adapter.class.getDeclaredConstructor(ObjectConstructor.class, Map.class);
			adapterConstructor.setAccessible(true);
		} catch (Throwable t) {
			throw new Error(t);
		}
	}

	@Override
	public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returning null lets Gson try the remaining factories for all other types.
		if (GsonObjectWithAdvancedSerialization.class.isAssignableFrom(type.getRawType())) {
			// Skips this factory so the adapter returned is the one Gson would otherwise use,
			// avoiding recursion.
			TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return (TypeAdapter<T>) new GsonObjectWithAdvancedDeserializeAdapter(gson, delegate);
		} else {
			return null;
		}
	}

	private static class GsonObjectWithAdvancedDeserializeAdapter<T extends GsonObjectWithAdvancedSerialization> extends TypeAdapter<T> {
		private Gson gson;
		private TypeAdapter<T> delegate;

		public GsonObjectWithAdvancedDeserializeAdapter(Gson gson, TypeAdapter<T> delegate) {
			this.gson = gson;
			this.delegate = makeHackedDelegate(delegate);
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			if (value != null) value.beforeGsonSerialize();
			delegate.write(out, value);
		}

		@Override
		public T read(final JsonReader in) throws IOException {
			// Top-level JSON null yields null without creating an object or calling either hook.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}

			final HashSet<String> deserializedFields = new HashSet<>();
			final Map<String, JsonElement> skippedFields = new HashMap<>();

			// Proxy that forwards to the real reader while recording which top-level keys were
			// read and capturing skipped values.
			JsonReader myIn = new JsonReader(UNREADABLE_READER) {
				/** Current depth in the JSON hierarchy i.e. depth counting arrays and objects */
				int depth;
				/** Top level object key name that we are currently parsing */
				String currentField;

				@Override public void beginArray() throws IOException {
					in.beginArray();
					depth++;
				}

				@Override public void endArray() throws IOException {
					in.endArray();
					depth--;
				}

				@Override public void beginObject() throws IOException {
					in.beginObject();
					depth++;
				}

				@Override public void endObject() throws IOException {
					// Closing the outer object records the last field read, since no following
					// nextName does it.
					if (depth == 1 && currentField != null) {
						deserializedFields.add(currentField);
						currentField = null;
					}

					depth--;
					in.endObject();
				}

				@Override public boolean hasNext() throws IOException {
					return in.hasNext();
				}

				@Override public JsonToken peek() throws IOException {
					return in.peek();
				}

				@Override public String nextName() throws IOException {
					// Only depth 1 keys are fields of the object being read; nested keys are
					// ignored here.
					if (depth == 1) {
						if (currentField != null) {
							deserializedFields.add(currentField);
						}
						currentField = in.nextName();
						return currentField;
					} else {
						return in.nextName();
					}
				}

				@Override public String nextString() throws IOException {
					return in.nextString();
				}

				@Override public boolean nextBoolean() throws IOException {
					return in.nextBoolean();
				}

				@Override public void nextNull() throws IOException {
					in.nextNull();
				}

				@Override public double nextDouble() throws IOException {
					return in.nextDouble();
				}

				@Override public long nextLong() throws IOException {
					return in.nextLong();
				}

				@Override public int nextInt() throws IOException {
					return in.nextInt();
				}

				@Override public void close() throws IOException {
					in.close();
				}

				@Override public void skipValue() throws IOException {
					// At depth 1 a skipped value belongs to an unknown field, so it is parsed into
					// a JsonElement instead of discarded and removed from the deserialized set.
					if (depth == 1) {
						String skippedField = currentField;
						currentField = null;
						JsonElement skippedValue = gson.fromJson(in, JsonElement.class);
						skippedFields.put(skippedField, skippedValue);
					} else {
						in.skipValue();
					}
				}

				@Override public String toString() {
					return in.toString();
				}

				@Override public String getPath() {
					return in.getPath();
				}
			};

			// The hooks run only if the delegate returns non-null.
			T value = delegate.read(myIn);
			if (value != null) value.afterGsonDeserialize(deserializedFields, skippedFields);
			return value;
		}

		/** Rebuilds the reflective adapter with a constructor that calls beforeGsonDeserialize on each new object */
		@SuppressWarnings("unchecked")
		private TypeAdapter<T> makeHackedDelegate(TypeAdapter<T> delegate) {
			// Only the reflective adapter can be rebuilt; a custom adapter for the type fails
			// here.
			if (!(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
				throw new JsonParseException("Unexpected delegate type adapter " + delegate.getClass());
			}

			try {
				ObjectConstructor<T> originalConstructor = (ObjectConstructor<T>) constructorField.get(delegate);
				ObjectConstructor<T> newConstructor = () -> {
					T obj = originalConstructor.construct();
					obj.beforeGsonDeserialize();

					return obj;
				};

				// Reuses the original bound fields so field mapping is unchanged.
				return (TypeAdapter<T>) adapterConstructor.newInstance(newConstructor, boundFieldsField.get(delegate));

			} catch (ReflectiveOperationException e) {
				throw new Error(e);
			}
		}
	}
}
