/*
 * Error details for a failed validation call, built from a status and detail text, with a message
 * joined from whichever fields are set.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator.http;

import java.util.List;

public class ElsKasewareValidatorError {
    public static class ErrorDetail {
        public int status;
        public String detail;
    }
    public static class ErrorContext {
        public String request;
    }

    public List<ErrorDetail> errors;
    public String code;
    public List<String> reasons;
    public ErrorContext context;

    public ElsKasewareValidatorError() {
    }

    public ElsKasewareValidatorError(int status, String detail) {
        var error = new ErrorDetail();
        error.status = status;
        error.detail = detail;
        this.errors = List.of(error);
    }

    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Joins each detail as "status : detail", so one entry of 404 and "(empty response)" gives
     * "404 : (empty response)". Failing that, it uses code, the joined reasons and the request
     * context; otherwise it returns a fixed fallback.
     */
    public String getMessage() {
        if (errors != null && !errors.isEmpty()) {
            return errors.stream()
                    .map(d -> d.status + " : " + d.detail)
                    .reduce((a, b) -> a + " : " + b)
                    .get();
        }
        if (code != null) {
            return code + " : " + reasons.stream().reduce((a, b) -> a + " : " + b).orElse("n/a") + " : " + context.request;
        }
        return "Unspecified Error";
    }

    /**
     * Returns the first detail's status, or -1 when there are no details.
     */
    public int getStatus() {
        if (errors != null && !errors.isEmpty()) {
            return errors.get(0).status;
        }
        return -1;
    }
}
