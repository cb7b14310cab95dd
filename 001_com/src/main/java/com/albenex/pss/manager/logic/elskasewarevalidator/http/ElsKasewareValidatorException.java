/*
 * HTTP exception carrying the parsed error and the response headers. Its message comes from the
 * error, and the headers can supply a server-requested delay for 429 responses.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.util.Log;

import org.eclipse.jetty.http.HttpFields;

public class ElsKasewareValidatorException extends HttpException {

    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 5065915689582331662L;
    private final ElsKasewareValidatorError error;
    private final HttpFields headers;

    public ElsKasewareValidatorException(ElsKasewareValidatorError error, int statusCode, HttpFields headers) {
        // error must not be null here, since its text becomes the base message.
        super(error.toString(), statusCode);
        this.error = error;
        this.headers = headers;
    }

    public ElsKasewareValidatorException(ElsKasewareValidatorError error, int statusCode) {
        this(error, statusCode, null);
    }

    public ElsKasewareValidatorException(ElsKasewareValidatorError error) {
        // Takes its status from the error's first detail, which is -1 when there are none.
        this(error, error.getStatus());
    }

    public ElsKasewareValidatorError getError() {
        return error;
    }

    @Override
    public String getMessage() {
        if (error != null) {
            return error.getMessage();
        }
        return super.getMessage();
    }

    /**
     * True for rate limiting (429) and for any server error status of 500 or above.
     */
    public boolean shouldRetry() {
        return getStatusCode() == 429 || getStatusCode() >= 500;
    }

    public HttpFields getHeaders() {
        return headers;
    }

    /**
     * Reads Retry-After as whole seconds, so "30" gives 30. It returns null for any other status,
     * for missing headers or a missing Retry-After, and for a value that is not a plain number. On
     * null the caller falls back to its own backoff.
     */
    public Long getBackoffDelay() {
        if (headers != null && getStatusCode() == 429) {
            String retryAfter = headers.get("Retry-After");
            if (retryAfter == null) {
                return null;
            } else {
                try {
                    return Long.parseLong(retryAfter);
                } catch (NumberFormatException e) {
                    LOG.warn("Unexpected Retry-After header value: %s", retryAfter);
                    return null;
                }
            }
        } else {
            return null;
        }
    }
}
