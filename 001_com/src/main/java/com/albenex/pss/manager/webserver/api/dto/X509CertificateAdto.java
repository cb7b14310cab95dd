/*
 * Carries a certificate chain as strings, along with the private key algorithm, the key and the
 * thumbprint.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.util.List;

public class X509CertificateAdto {
    public List<String> certificates;
    public String privateKeyAlgorithm;
    @JsonRedact
    public String privateKey;
    public String thumbprint;
}
