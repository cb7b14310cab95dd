/*
 * Checked exception for an invalid key. It can be thrown with a message alone or with a cause.
 */
package com.albenex.pss.util;

public class KeyInvalidException extends Exception {
    private static final long serialVersionUID = -933614771963522050L;

    public KeyInvalidException(String msg, Throwable e) {
        super(msg, e);
    }

    public KeyInvalidException(String msg) {
        super(msg);
    }
}
