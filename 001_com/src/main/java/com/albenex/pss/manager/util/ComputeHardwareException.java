/*
 * Checked exception that carries either a cause or a message, so callers must catch or declare it.
 */
package com.albenex.pss.manager.util;

public class ComputeHardwareException extends Exception {
    private static final long serialVersionUID = 1568963581868365542L;

    public ComputeHardwareException(Throwable cause) {
        super(cause);
    }

    public ComputeHardwareException(String message) {
        super(message);
    }
}
