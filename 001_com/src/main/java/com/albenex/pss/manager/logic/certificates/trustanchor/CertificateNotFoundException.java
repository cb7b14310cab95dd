/*
 * A checked exception with a message, thrown when a requested certificate cannot be found.
 */
package com.albenex.pss.manager.logic.certificates.trustanchor;

public class CertificateNotFoundException extends Exception {

    private static final long serialVersionUID = -6837753527168530281L;

    public CertificateNotFoundException(String message) {
        super(message);
    }
}
