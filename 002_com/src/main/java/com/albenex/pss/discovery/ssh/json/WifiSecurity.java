/*
 * Names the Wi-Fi security modes, with VALID listing every mode except unknown and unsupported.
 */
package com.albenex.pss.discovery.ssh.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum WifiSecurity {
    unknown,
    unsupported,
    wpa2_psk,
    wpa_psk,
    wep,
    open,
    wpa2_peap_mschapv2;

    public static WifiSecurity VALID[] = {wpa2_psk, wpa_psk, wep, open, wpa2_peap_mschapv2};

    @Override
    public String toString() {
        // Example: wpa2_peap_mschapv2 prints as wpa2-peap-mschapv2, but valueOf still needs the
        // underscore name.
        return name().replace('_', '-');
    }

    public static class Adapter implements JsonDeserializer<WifiSecurity> {
        @Override
        public WifiSecurity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                // A string that is not an exact constant name, including a hyphenated one such as
                // wpa2-psk, becomes unknown instead of failing the parse.
                return WifiSecurity.valueOf(json.getAsString());

            } catch(IllegalArgumentException e) {
                return WifiSecurity.unknown;
            }
        }
    }
}
