package com.albenex.pss.user.importer.tool.web.client.util;

import java.nio.charset.StandardCharsets;

/**
 * The server's rules for the credentials of a PEAP/MSCHAPv2 Wi-Fi network.
 */
public final class WifiKey {

    private WifiKey() {
    }

    /**
     * ASCII only and shorter than 256 bytes.
     */
    public static boolean validateIdentity(String identity) {
        if (identity == null || identity.getBytes(StandardCharsets.UTF_8).length >= 256) {
            return false;
        }
        return identity.chars().allMatch(c -> c < 0x80);
    }

    /**
     * Shorter than 256 bytes in UTF-8.
     */
    public static boolean validatePassword(String password) {
        return password != null && password.getBytes(StandardCharsets.UTF_8).length < 256;
    }
}
