package com.albenex.pss.manager.model.vds.certificate.forwarding;

/**
 * Strategy for turning a forwarded header value into certificates. getDescription names the format
 * in failure logs.
 */
public interface CertificateParser {
    String getDescription();

    /**
     * Parses a string containing the forwarded certificate.
     *
     * @param value the certificate string.
     * @return the parse result, holding the certificates on success or an error description on failure.
     */
    CertificateParseResult parseCertificate(String value);
}
