/*
 * Exception delivered for server error responses, combining the parsed error body with the HTTP
 * status code.
 */
package com.albenex.pss.manager.logic.cryptshare.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;

public class CryptshareException extends HttpException {
    private static final long serialVersionUID = 8121321489495827111L;
    private CryptshareError error;

    public CryptshareException(CryptshareError error, int statusCode) {
        super(error.errorMessage, statusCode);
        this.error = error;
    }

    public CryptshareError getError() {
        return this.error;
    }

    /**
     * Formats the error as code and message, so the fallback error from parseError reads 0 :
     * Unknown error.
     */
    @Override
    public String getMessage() {
        if (error != null) {
            return error.errorCode + " : " + error.errorMessage;
        } else {
            return "Unspecified Error";
        }
    }
}
