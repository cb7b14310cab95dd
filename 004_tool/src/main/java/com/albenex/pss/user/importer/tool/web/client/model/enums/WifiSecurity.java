package com.albenex.pss.user.importer.tool.web.client.model.enums;

import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Locale;

/**
 * Security of a Wi-Fi network, with the server's constant names (sent as they are on the wire).
 */
public enum WifiSecurity {

    unknown, unsupported,
    wpa2_psk, wpa_psk, wep, open, wpa2_peap_mschapv2;

    @Override
    public String toString() {
        // Shown with dashes, e.g. "wpa2-psk"; parseWifiSecurityValue reads this form back.
        return name().replace('_', '-');
    }

    /**
     * Reads a security type as written in an input file, ignoring case and accepting dashes or spaces for
     * underscores: "WPA2-PSK" gives wpa2_psk. A blank value gives null and an unrecognised one unknown.
     */
    public static WifiSecurity parseWifiSecurityValue(String value) {
        if (StringsUtil.isNullOrWhiteSpace(value)) {
            return null;
        }
        try {
            return valueOf(value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return unknown;
        }
    }
}
