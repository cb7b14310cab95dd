/*
 * A Calipsa exception that may carry a numeric code: the int constructor also uses that code as
 * the message text, while the string constructors leave the code at 0.
 */
package com.albenex.pss.manager.logic.calipsa;

public class CalipsaAuthException extends CalipsaException {

    private static final long serialVersionUID = 1L;
    private int code;

    public CalipsaAuthException(int code) {
        super(String.valueOf(code));
        this.code = code;
    }

    public CalipsaAuthException(String message) {
        super(message);
    }

    public CalipsaAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }

}
