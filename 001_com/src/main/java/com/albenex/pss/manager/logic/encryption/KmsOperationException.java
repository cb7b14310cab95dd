/*
 * Checked exception for failed KMS operations; its message is built by String.format from the
 * template and the string arguments given.
 */
package com.albenex.pss.manager.logic.encryption;

public class KmsOperationException extends Exception {

    // ========================================================================| Statics

    private static final long serialVersionUID = 6682919903488435695L;

    // ========================================================================| Initializers

    public KmsOperationException(String message, String... args) {
        super(String.format(message, (Object[])args));
    }

}
