/*
 * A checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.albenex.pss.manager.logic.dockcontroller.exceptions;

public class DockTestConnectionException extends Exception {
    private static final long serialVersionUID = -8734567890123456789L;

    public DockTestConnectionException(String errorMessage) {
        super(errorMessage);
    }
}
