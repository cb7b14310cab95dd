/*
 * Checked exception reporting a failed key-pair, certificate or stored-key creation step,
 * optionally carrying the underlying cause.
 */
package com.albenex.pss.manager.logic.certificates.create;

public class CertificateCreateException extends Exception {
    private static final long serialVersionUID = 7624222665378586043L;

    public CertificateCreateException(final String message) {
        super(message);
    }

    public CertificateCreateException(final String message, final Exception cause) {
        super(message, cause);
    }
}
