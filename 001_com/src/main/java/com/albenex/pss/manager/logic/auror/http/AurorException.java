/*
 * Failure carrying the server's error payload and status code; shouldRetry treats 429 and any
 * status of 500 or above as retryable.
 */
package com.albenex.pss.manager.logic.auror.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;

public class AurorException extends HttpException {
    private static final long serialVersionUID = 2752736411312835817L;
    private AurorError error;

    public AurorException(AurorError error, int statusCode) {
        super(error.message, statusCode);
        this.error = error;
    }

    public AurorError getError() {
        return error;
    }

    @Override
    public String getMessage() {
        if (this.error != null) {
            return this.error.message;
        }
        return "Unspecified Error";
    }

    /**
     * For example, 503 and 429 return true, while 404 returns false.
     */
    public boolean shouldRetry() {
        return getStatusCode() == 429 || getStatusCode() >= 500;
    }
}
