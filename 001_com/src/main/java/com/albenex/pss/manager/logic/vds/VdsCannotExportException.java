/*
 * Checked exception that only carries a message and, optionally, an underlying cause.
 */
package com.albenex.pss.manager.logic.vds;

public class VdsCannotExportException extends Exception {
    private static final long serialVersionUID = 8351260541305098053L;

    public VdsCannotExportException(String message) {
        super(message);
    }

    public VdsCannotExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
