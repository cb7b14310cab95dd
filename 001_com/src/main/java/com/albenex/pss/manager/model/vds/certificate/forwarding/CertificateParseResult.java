/*
 * Carries the outcome of one parser attempt: either a success flag with the certificate array, or
 * a failure with an error text. The static factories leave the unused field null.
 */
package com.albenex.pss.manager.model.vds.certificate.forwarding;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

/**
 * Result of attempting to parse a certificate(s) from a string.
 */
public class CertificateParseResult {
    private final boolean success;
    private final X509Certificate[] result;
    private final String error;

    public CertificateParseResult(boolean success, X509Certificate[] result, String error) {
        this.success = success;
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public X509Certificate[] getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CertificateParseResult) {
            CertificateParseResult that = (CertificateParseResult) o;
            // The error text is not compared, so two failures with different messages are equal;
            // deepEquals compares the certificate arrays element by element.
            return this.success == that.success && Objects.deepEquals(this.result, that.result);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the array's contents rather than its identity, which matches the deepEquals check
        // in equals.
        return Objects.hash(success, Arrays.hashCode(result));
    }

    @Override
    public String toString() {
        return "CertificateParseResult{" +
            "success=" + success +
            ", result=" + Arrays.toString(result) +
            '}';
    }


    /**
     * Package-private, so only parsers in this package build results.
     */
    static CertificateParseResult success(X509Certificate[] certificates) {
        return new CertificateParseResult(true, certificates, null);
    }

    static CertificateParseResult fail(String error) {
        return new CertificateParseResult(false, null, error);
    }
}
