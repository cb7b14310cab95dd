package com.albenex.pss.manager.json;

import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * This class models an SSID.
 *
 * It is held as a byte array so it can handle non-utf8 bytes
 * and can be standardised into a utf8 representation for storage and display (possibly
 * with ^hexencoding) Any keys using this for comparison/map lookup should standardise to its ascii representation
 * to ensure predictable behaviour (it defines an equals/hashcode method for this)
 *
 * The maximum length of a parsed WifiSSID is 32 bytes.
 *
 */
public class WifiSSID implements Serializable, Comparable<WifiSSID> {
    private static final long serialVersionUID = -4143190321710373101L;

    /**
     * Kept as given, with no copy, so any change made to the array passed in or returned by
     * getBytes() also changes this SSID and its hash code.
     */
    private byte[] ssid;

    /**
     * Constructor
     *
     * @param ssid
     */
    public WifiSSID(byte[] ssid) {
        assert ssid != null;
        this.ssid = ssid;
    }

    /**
     * Parse the ssid from field string representation
     *
     * Field representation allows hex encoding (eg, "^AABC") for non utf-8 bytes.
     *
     * @param fieldSsid
     * @throws NumberFormatException if the parsed ssid is empty or longer than 32 bytes
     */
    public WifiSSID(String fieldSsid) {
        byte[] bytes = StringUtil.toAsciiParseHex(fieldSsid);
        // Rules out an empty SSID and anything over 32 bytes after hex parsing, so "^AABC" counts
        // as the bytes it decodes to, not as five characters.
        if (bytes.length < 1 || bytes.length > 32) {
            throw new NumberFormatException();
        }
        this.ssid = bytes;
    }

    /**
     * @return the ssid bytes
     */
    public byte[] getBytes() {
        return ssid;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is byte-wise, not by text form, so two SSIDs whose bytes differ are unequal
        // even if both render alike.
        return (obj == this) || ((obj instanceof WifiSSID) && Arrays.equals(((WifiSSID) obj).ssid, ssid));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ssid);
    }

    @Override
    public int compareTo(WifiSSID rhs) {
        // Orders by the field text form rather than by raw bytes, so hex-escaped SSIDs sort by
        // their "^" text.
        return toString().compareTo(rhs.toString());
    }

    /**
     * Create field utf-8 representation of the ssid (with hex bytes encoded such as ^AABC).
     *
     * This representation can be parsed back into the byte stream by the constructor
     * WifiSSID(String) above
     *
     * @see com.albenex.pss.util.StringUtil#toAsciiParseHex
     * @see com.albenex.pss.util.StringUtil#fromUtf8WithHex
     */
    @Override
    public String toString() {
        return StringUtil.fromUtf8WithHex(ssid);
    }

    /**
     * A gson Type Adapter to ensure that any field of this type
     * is serialised and deserialised to/from an array of unsigned byte values
     */
    public static class Adapter implements JsonSerializer<WifiSSID>, JsonDeserializer<WifiSSID> {

        public static final Type intArrayType = new TypeToken<int[]>() {
        }.getType();

        public Adapter() {
        }

        @Override
        public JsonElement serialize(WifiSSID src, Type typeOfSrc, JsonSerializationContext context) {
            // Bytes go out as 0..255 rather than signed values, e.g. byte -1 is written as 255.
            return context.serialize(byteArrayToUnsignedIntArray(src.ssid));
        }

        @Override
        public WifiSSID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            int[] ssid = context.deserialize(json, intArrayType);
            // This path skips the 32-byte check of the String constructor, so JSON may yield an
            // empty or longer SSID.
            return new WifiSSID(intArrayToByteArray(ssid));

        }

        private int[] byteArrayToUnsignedIntArray(byte[] ssid) {
            if (ssid == null) {
                return null;
            }
            int[] result = new int[ssid.length];
            for (int i = 0; i < ssid.length; i++) {
                result[i] = ssid[i] & 0x000000FF;
            }
            return result;
        }

        private byte[] intArrayToByteArray(int[] ssid) {
            if (ssid == null) {
                return null;
            }
            byte[] result = new byte[ssid.length];
            for (int i = 0; i < ssid.length; i++) {
                // The cast keeps only the low 8 bits, so 255 gives byte -1 and 256 wraps to 0 with
                // no error.
                result[i] = (byte) ssid[i];
            }
            return result;
        }

    }

}
