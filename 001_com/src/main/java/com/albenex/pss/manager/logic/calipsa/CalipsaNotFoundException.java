/*
 * A CalipsaException subtype with message-only and message-plus-cause constructors, so callers can
 * catch this case separately.
 */
package com.albenex.pss.manager.logic.calipsa;

public class CalipsaNotFoundException extends CalipsaException {

    private static final long serialVersionUID = -7590017293127891047L;

    public CalipsaNotFoundException(String message) {
        super(message);
    }

    public CalipsaNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
