package com.albenex.pss.util.png;

/**
 * exception thrown for invalid png data
 */
public class InvalidFormatException extends Exception {

    /**
     * The message alone carries the cause; no underlying exception is wrapped.
     */
    public InvalidFormatException(final String message) {
        super(message);
    }
}
