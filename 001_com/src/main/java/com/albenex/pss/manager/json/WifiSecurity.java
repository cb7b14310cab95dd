package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Descriptor for the security for a wifi network
 */
public enum WifiSecurity {

    unknown, unsupported,
    wpa2_psk, wpa_psk, wep, open, wpa2_peap_mschapv2;

    /**
     * WifiSecurity values that can be set on wireless networks directly.
     * (unknown and unsupported are excluded)
     */
    public static WifiSecurity[] VALID = {wpa2_psk, wpa_psk, wep, open, wpa2_peap_mschapv2};

    @Override
    public String toString() {
        // Shown names use dashes, e.g. wpa2_psk prints as "wpa2-psk", and valueOf does not accept
        // that form back.
        return name().replace('_', '-');
    }

    /**
     * A gson Type Adapter to deserialise into unknown if the value is non-standard/invalid
     */
    public static class Adapter implements JsonDeserializer<WifiSecurity> {

        @Override
        public WifiSecurity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                // Matches the exact enum constant name, so the dashed toString text or a change of
                // case falls into unknown.
                return WifiSecurity.valueOf(json.getAsString());
            }
            catch (IllegalArgumentException x) {
                // Unrecognised names map to unknown rather than failing the whole document parse.
                return unknown;
            }
        }

    }

}
