/*
 * Raises SERVER_INITIALISING with a fixed retry-later message and no cause, so the superclass
 * constructor logs nothing.
 */
package com.albenex.pss.manager.clientserver;

public class ServerInitialisingException extends ServerConnectionException {
    private static final long serialVersionUID = 4670210987274847239L;

    public ServerInitialisingException() {
        super(ConErr.SERVER_INITIALISING, "The server is currently initialising.  Please try again in a few minutes.");
    }
}
