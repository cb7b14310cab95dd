/*
 * Checked exception that wraps the cause of a failed decryption, with an optional message.
 */
package com.albenex.pss.util;

public class DecryptionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    
    public DecryptionFailureException(Throwable cause) {
        super(cause);
    }

    public DecryptionFailureException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
