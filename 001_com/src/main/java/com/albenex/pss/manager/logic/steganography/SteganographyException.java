/*
 * Unchecked exception for steganography failures, carrying either a message or a wrapped cause.
 */
package com.albenex.pss.manager.logic.steganography;

public class SteganographyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SteganographyException(String message) {
        super(message);
    }

    public SteganographyException(Throwable cause) {
        super(cause);
    }
}
