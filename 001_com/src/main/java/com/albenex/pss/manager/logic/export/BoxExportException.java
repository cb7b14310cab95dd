package com.albenex.pss.manager.logic.export;

import java.io.IOException;

/**
 * Subclass of general {@link IOException}. This allows
 * specific catching of exceptions thrown from the Box logic
 * so the exporter can handle them.
 */
public class BoxExportException extends IOException {

    /**
     * Fixed serial version for this serializable exception.
     */
    private static final long serialVersionUID = 419141609749544442L;

    /**
     * Constructs a BoxExportException with the specified detail message.
     *
     * @param message
     *            message
     */
    public BoxExportException(String message) {
        super(message);
    }

    /**
     * Constructs a BoxExportException with the specified detail message and cause.
     *
     * @param message
     *            message
     * @param cause
     *            cause
     */
    public BoxExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
