/*
 * Error body parsed from a failed server response into a numeric code and message, which
 * CryptshareException wraps. The one-argument constructor leaves errorCode at zero.
 */
package com.albenex.pss.manager.logic.cryptshare.http;

public class CryptshareError extends RuntimeException {
    private static final long serialVersionUID = 672877385265102073L;
    public int errorCode;
    public String errorMessage;

    public CryptshareError() {

    }

    public CryptshareError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public CryptshareError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
