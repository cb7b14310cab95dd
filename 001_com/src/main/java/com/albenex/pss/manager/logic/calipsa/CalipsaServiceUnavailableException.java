/*
 * A CalipsaException subtype built from a message only; it has no cause constructor.
 */
package com.albenex.pss.manager.logic.calipsa;

public class CalipsaServiceUnavailableException extends CalipsaException {

    private static final long serialVersionUID = -4596842898798660828L;

    public CalipsaServiceUnavailableException(String s) {
        super(s);
    }
}
