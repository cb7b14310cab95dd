/*
 * Checked exception whose only constructor requires both a message and a cause.
 */
package com.albenex.pss.util;

public class ScrambleKeyMissingException extends Exception {
    private static final long serialVersionUID = 8597001446438228389L;

    public ScrambleKeyMissingException(String msg, Throwable e) {
        super(msg, e);
    }
}
