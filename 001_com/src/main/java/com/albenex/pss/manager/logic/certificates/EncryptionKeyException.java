package com.albenex.pss.manager.logic.certificates;

/** Exception thrown when the encryption key cannot be used */
public class EncryptionKeyException extends Exception {
    /**
     * Thrown by the encrypt and decrypt methods whenever the key is missing, mismatched, or an
     * operation fails.
     */
    private static final long serialVersionUID = 1L;

    public EncryptionKeyException(Throwable cause) {
        super(cause);
    }

    public EncryptionKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
