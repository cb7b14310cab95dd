package com.albenex.pss.manager.clientserver;

import java.io.Serializable;

/**
 * A response from the Server describing its state, with an optional message.
 */
public class RmiResponse implements Serializable {

    /**
     * Fixed serial id so that server and client agree when this is sent over RMI.
     */
    private static final long serialVersionUID = -2471164706682787807L;

    /**
     * Connection state reported by the Server; only OK means it is usable.
     */
    public enum ResponseCode {

        /**
         * A normal response, indicating no problems.
         */
        OK,

        /**
         * The Server is not ready yet.
         */
        SERVER_NOT_READY,

        /**
         * The Server is shutting down.
         */
        SERVER_SHUTDOWN_IN_PROGRESS,

        /**
         * The Server has been shut down.
         */
        SERVER_SHUTDOWN_COMPLETE,

        /**
         * The Server has failed to start.
         */
        SERVER_STARTUP_FAILED
    }

    final ResponseCode responseCode;
    final String msg;

    public RmiResponse(ResponseCode responseCode) {
        // The message is optional and may be null.
        this(responseCode, null);
    }

    public RmiResponse(ResponseCode responseCode, String msg) {
        this.responseCode = responseCode;
        this.msg = msg;
    }

    /**
     * Only SERVER_NOT_READY counts as starting up; shutdown and failure codes return false here.
     */
    public boolean isStartingUp() {
        return responseCode == ResponseCode.SERVER_NOT_READY;
    }

    public boolean isOk() {
        return responseCode == ResponseCode.OK;
    }

    public boolean isShutdownComplete() {
        return responseCode == ResponseCode.SERVER_SHUTDOWN_COMPLETE;
    }

    public boolean hasStartupFailed() {
        return responseCode == ResponseCode.SERVER_STARTUP_FAILED;
    }

    @Override public String toString() {
        // Prints "null" when no message was given.
        return String.format("RmiResponse: %s - %s", responseCode, msg);
    }

}
