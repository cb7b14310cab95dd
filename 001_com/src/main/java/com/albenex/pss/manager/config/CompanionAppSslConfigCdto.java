/*
 * Wraps the single certificate used as the SSL signing key.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class CompanionAppSslConfigCdto {

    @SerializedName(value = "k")
    public X509CertificateCdto sslSigningKey;

}
