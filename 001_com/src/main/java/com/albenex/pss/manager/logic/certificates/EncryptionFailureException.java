/*
 * Checked exception for a failed encryption; CoreKeyEncryptor's keyed encrypt methods catch it and
 * rethrow it wrapped in EncryptionKeyException.
 */
package com.albenex.pss.manager.logic.certificates;

/** Exception thrown when encryption fails */
public class EncryptionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionFailureException(Throwable cause) {
        super(cause);
    }

    public EncryptionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
