/*
 * Wraps one trust-anchor certificate as a string under the JSON key "c".
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class X509TrustAnchorCdto {
    @SerializedName("c")
    public String certificate;
}
