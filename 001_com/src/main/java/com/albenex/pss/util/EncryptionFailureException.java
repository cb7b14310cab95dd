/*
 * Checked exception that wraps the cause of a failed encryption, with an optional message.
 */
package com.albenex.pss.util;

public class EncryptionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    
    public EncryptionFailureException(Throwable cause) {
        super(cause);
    }

    public EncryptionFailureException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
