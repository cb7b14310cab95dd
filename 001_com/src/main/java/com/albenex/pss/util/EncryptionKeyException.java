/*
 * Checked exception for key problems. Both constructors require a cause, and one also takes a
 * message.
 */
package com.albenex.pss.util;

public class EncryptionKeyException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionKeyException(Throwable cause) {
        super(cause);
    }
    
    public EncryptionKeyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
