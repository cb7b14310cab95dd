/*
 * Converts objects to and from JSON text with Gson, choosing between two prebuilt Gson setups by
 * transport version number. Versions up to TRANSPORT_V1 get a date adaptor built for version 1,
 * and every higher number gets one built for version 2; both setups also register the ClockSync
 * adapter. Each setup comes in a compact and a pretty-printing form. Gson failures are wrapped in
 * TransportException, whose factory methods log the error as they build the exception. VERSION is
 * derived from enum sizes, so it changes whenever a constant is added to or removed from any of
 * the three counted enums.
 */
package com.albenex.pss.util.json;

import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Date;

public class Transport {

    /**
     * Used by the TransportException factory methods, so every pack or unpack failure is logged
     * once, when its exception is built.
     */
    private static final Log LOG = Log.makeLog();

    // Transport format versions

    public static final int TRANSPORT_V1 = 1;
    public static final int TRANSPORT_V2 = 2;
    public static final int TRANSPORT_V3 = 3;

    // Base of the version range; VERSION grows with the number of
    // constants in the enums carried in the payloads.
    public static final int TRANSPORT_ENUM_BASE = 5;
    /**
     * Sums the constants of three payload enums; for example, with 10, 3 and 4 constants this
     * gives 17 and VERSION becomes 5 + 17 = 22.
     */
    private static final int ENUM_COUNT = AuditEntry.EventType.values().length
            + AuditUser.UserType.values().length + Filesystem.FileSpaceCategory.values().length;
    public static final int VERSION = TRANSPORT_ENUM_BASE + ENUM_COUNT;

    /**
     * Hooks that let a payload prepare itself before packing and restore itself after unpacking,
     * given this Transport and the version in use; either step may fail with TransportException.
     */
    public interface PackForTransport {
        void packBeforeSending(Transport transport, int transportVersion) throws Transport.TransportException;

        void unpackAfterReceiving(Transport transport, int transportVersion) throws Transport.TransportException;
    }

    public static class TransportException extends Exception {

        private static final long serialVersionUID = -8253547239325516346L;

        public enum Err {
            PACK_FAILED,
            UNPACK_FAILED,
            ERR,
            ;
        }
        /**
         * For pack failures json and clazz are both null; unpack failures fill both.
         */
        public final Err err;
        public final String json;
        public final Class<?> clazz;

        /**
         * Private, so instances come only from the factory methods below, which log before
         * returning.
         */
        private TransportException(Throwable cause, String message, String json, Class<?> clazz, Err err) {
            super(message, cause);
            this.json = json;
            this.err = err;
            this.clazz = clazz;
        }

        /**
         * The message carries the text passed through StringUtil.shorten with a limit of 100,
         * while the json field keeps the whole text; clazz must be non-null because its simple
         * name is read.
         */
        public static TransportException unpackFailed(Throwable cause, Class<?> clazz, String text) {
            String msg = String.format("UnpackFailed[class=%s/text='%s']", clazz.getSimpleName(), StringUtil.shorten(text, 100));
            LOG.error(cause, msg);
            return new TransportException(cause, msg, text, clazz, Err.UNPACK_FAILED);
        }

        public static TransportException packFailed(Throwable cause, Object object) {
            // Uses the payload's toString, so a failing toString here would escape this handler.
            String msg = String.format("PackFailed[object=%s]", object);
            LOG.error(cause, msg);
            return new TransportException(cause, msg, null, null, Err.PACK_FAILED);
        }
    }

    /**
     * In both arrays, index 0 holds the compact Gson and index 1 the pretty-printing one, the
     * layout getGson relies on.
     */
    private static final Gson[] GSON_V1;
    private static final Gson[] GSON_V2_ONO;

    static {

        GsonBuilder gsonV1Builder = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateAdaptor(TRANSPORT_V1))
            .registerTypeAdapter(ClockSync.class, new ClockSync.Adapter());
        // create() runs before setPrettyPrinting() on the same builder; reversing the calls would
        // make both entries pretty-printing.
        GSON_V1 = new Gson[] { gsonV1Builder.create(), gsonV1Builder.setPrettyPrinting().create() };

        GsonBuilder gsonV2Builder = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateAdaptor(TRANSPORT_V2))
            .registerTypeAdapter(ClockSync.class, new ClockSync.Adapter());
        GSON_V2_ONO = new Gson[] { gsonV2Builder.create(), gsonV2Builder.setPrettyPrinting().create() };

    }

    /**
     * Any number at or below 1, including 0 or negatives, selects the V1 setup; all others, such
     * as 3 or VERSION, select GSON_V2_ONO. No path here actually throws.
     */
    private Gson getGson(int transportVersion, boolean pretty) throws TransportException {
        Gson[] gsons;
        if (transportVersion <= TRANSPORT_V1) {
            gsons = GSON_V1;
        } else {
            gsons = GSON_V2_ONO;
        }
        return pretty ? gsons[1] : gsons[0];
    }

    public <T> T unpack(String json, Class<T> clazz, int transportVersion) throws TransportException {
        assert clazz != null;
        T result = null;
        // A null or empty string returns null without parsing, so callers must handle a null
        // result.
        if (!StringUtil.isEmpty(json)) {
            Gson gson = getGson(transportVersion, false);
            try {
                result = gson.fromJson(json, clazz);
            } catch (Throwable t) {
                throw TransportException.unpackFailed(t, clazz, json);
            }
        }
        return result;
    }

    public <T> T unpack(Reader jsonReader, Class<T> clazz, int transportVersion) throws TransportException {
        assert clazz != null;
        // There is no empty check on this path, and the reader is neither closed nor consumed
        // beyond what Gson reads; the caller owns it.
        Gson gson = getGson(transportVersion, false);
        T result = null;
        try {
            result = gson.fromJson(jsonReader, clazz);
        } catch (Throwable t) {
            throw TransportException.unpackFailed(t, clazz, "(from reader)");
        }
        return result;
    }

    public String pack(Object payload, int transportVersion) throws TransportException {
        return pack(payload, null, false, transportVersion);
    }


    public String pack(Object payload, Type type, int transportVersion) throws TransportException {
        return pack(payload, type, false, transportVersion);
    }

    /**
     * A null payload writes nothing, so the result is an empty string.
     */
    public String pack(Object payload, Type type, boolean pretty, int transportVersion) throws TransportException {
        StringWriter sw = new StringWriter();
        pack(sw, payload, type, pretty, transportVersion);
        return sw.toString();
    }

    /**
     * With a null type, Gson serialises by the payload's runtime class; passing a Type keeps
     * generic element types. The writer is neither flushed nor closed here.
     */
    public void pack(Writer writer, Object payload, Type type, boolean pretty, int transportVersion) throws TransportException {
        Gson gson = getGson(transportVersion, pretty);
        if (payload != null) {
            try {
                if (type == null) {
                    gson.toJson(payload, writer);
                } else {
                    gson.toJson(payload, type, writer);
                }
            } catch (Throwable t) {
                throw TransportException.packFailed(t, payload);
            }
        }
    }

}
