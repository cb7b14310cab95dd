/*
 * Serialises objects that carry a JSON overrides string by writing their normal form and then
 * merging the overrides into it. Reading ignores overrides and defers wholly to the delegate
 * adapter. The factory in this package wraps each ObjectWithGsonOverrides type's default adapter
 * with this class.
 */
package com.albenex.pss.util.json.adapters;

import com.albenex.pss.manager.metadata.IntPreservedObject;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.ObjectWithGsonOverrides;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ObjectWithGsonOverridesTypeAdapter<T extends ObjectWithGsonOverrides> extends TypeAdapter<T> {

    private static final Log LOG = Log.makeLog();

    private Gson gson;
    private TypeAdapter<T> delegate;

    public ObjectWithGsonOverridesTypeAdapter(Gson gson, TypeAdapter<T> delegate) {
        this.gson = gson;
        this.delegate = delegate;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {

        if (value == null) {
            out.nullValue();
            return;
        }

        // With no overrides, the value streams straight through the delegate and no tree is built.
        if (StringUtil.isEmpty(value.overrides)) {
            delegate.write(out, value);
            return;
        }

        JsonElement objTree = delegate.toJsonTree(value);

        try {

            // Round-trips the overrides text through IntPreservedObject.TYPE to obtain a
            // JsonElement tree that can be merged.
            JsonElement overrideTree = gson.toJsonTree(gson.fromJson(value.overrides, IntPreservedObject.TYPE));

            objTree = JsonElementUtil.applyOverrides(objTree, overrideTree);
            
        } catch (Throwable t) {
            
            // A parse or merge failure is only logged, and the unmodified tree is still written,
            // so bad overrides never fail serialisation; the message shows the value's toString,
            // not the overrides text.
            LOG.error(t, "Invalid JSON override '%s'", value);
            
        }

        gson.toJson(objTree, out);

    }

    @Override
    public T read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

}
