/*
 * Serialises a Pair as a two-element JSON array, left then right, with each element written and
 * read by Gson's adapter for that type argument. For example, Pair.of("a", 3) becomes ["a",3].
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.lang3.tuple.Pair;

public class PairAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        if (!Pair.class.isAssignableFrom(typeToken.getRawType())) {
            return null;
        }

        // Requires a parameterised Pair type; a raw Pair token is a Class, so this cast would
        // throw ClassCastException.
        Type[] types = ((ParameterizedType) typeToken.getType()).getActualTypeArguments();
        final TypeAdapter<? extends Pair<?, ?>> adapter = new PairAdapter<>(
                gson.getDelegateAdapter(this, TypeToken.get(types[0])),
                gson.getDelegateAdapter(this, TypeToken.get(types[1])))
                    .nullSafe();
        return (TypeAdapter<T>) adapter;
    }

    public static class PairAdapter<L, R> extends TypeAdapter<Pair<L, R>> {

        private final TypeAdapter<L> leftAdapter;
        private final TypeAdapter<R> rightAdapter;

        public PairAdapter(TypeAdapter<L> leftAdapter, TypeAdapter<R> rightAdapter) {
            this.leftAdapter = leftAdapter;
            this.rightAdapter = rightAdapter;
        }

        public void write(JsonWriter writer, Pair<L, R> value) throws IOException {
            writer.beginArray();
            leftAdapter.write(writer, value.getLeft());
            rightAdapter.write(writer, value.getRight());
            writer.endArray();
        }

        public Pair<L, R> read(JsonReader reader) throws IOException {
            reader.beginArray();
            // Reads left before right, matching the write order; an array holding other than two
            // elements makes a read or endArray fail.
            Pair<L, R> pair = Pair.of(leftAdapter.read(reader), rightAdapter.read(reader));
            reader.endArray();
            return pair;
        }
    }

}
