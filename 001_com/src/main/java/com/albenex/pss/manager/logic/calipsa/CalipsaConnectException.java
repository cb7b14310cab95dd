package com.albenex.pss.manager.logic.calipsa;

/**
 * Indicates that there was an issue connecting to the Calipsa API.
 */
public class CalipsaConnectException extends CalipsaException {
    private static final long serialVersionUID = -6937216389670549299L;

    public CalipsaConnectException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause so it is not lost when the error is reported.
     */
    public CalipsaConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
