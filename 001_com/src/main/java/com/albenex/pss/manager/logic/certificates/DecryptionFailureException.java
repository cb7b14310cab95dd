/*
 * Checked exception for a failed decryption; CoreKeyEncryptor's keyed decrypt methods catch it and
 * rethrow it wrapped in EncryptionKeyException.
 */
package com.albenex.pss.manager.logic.certificates;

/** Exception thrown when decryption fails */
public class DecryptionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecryptionFailureException(Throwable cause) {
        super(cause);
    }

    public DecryptionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
