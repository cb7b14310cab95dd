/*
 * Holds the estate authorization server certificate and the list of estate trust anchors, each
 * under a one-letter JSON key.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanionAppSecurityConfigCdto {

    @SerializedName(value = "c")
    public X509CertificateCdto estateAuthServerCertificate;

    @SerializedName(value = "t")
    public List<X509TrustAnchorCdto> estateTrustAnchors;

}
