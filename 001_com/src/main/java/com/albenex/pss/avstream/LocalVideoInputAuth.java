/*
 * Holds a user name and password and turns them into an HTTP Basic Authorization header value.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;

public class LocalVideoInputAuth {
    public final String userName;
    public final String password;
    
    public LocalVideoInputAuth(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Encodes "user:password" as US-ASCII and then as Base64; the encoder replaces non-ASCII
     * characters with '?'.
     */
    public String toBasicAuthHeader() {
        return "Basic " + StringUtil.toBase64((userName + ":" + password).getBytes(StandardCharsets.US_ASCII));
    }
}
