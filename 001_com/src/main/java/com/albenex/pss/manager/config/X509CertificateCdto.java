/*
 * Carries a certificate list, a private key, the key's algorithm name and a thumbprint, all as
 * strings serialised by Gson under single-letter keys.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class X509CertificateCdto {
    @SerializedName("c")
    public List<String> certificates;

    @SerializedName("a")
    public String privateKeyAlgorithm;

    @SerializedName("k")
    public String privateKey;

    @SerializedName("t")
    public String thumbprint;
}
