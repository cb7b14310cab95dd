/*
 * Wraps a single error object holding a message, a code and a diagnostic code. The three-string
 * constructor builds that nested Error in one step.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

public class CallbackErrorAdto {

    /**
     * Stays null when the no-argument constructor is used and nothing is assigned.
     */
    public Error error;

    public CallbackErrorAdto() {}

    public CallbackErrorAdto(Error error) {
        this.error = error;
    }

    public CallbackErrorAdto(String message, String code, String diagnosticCode) {
        this.error = new Error(message, code, diagnosticCode);
    }

    public static class Error {
        public String message;

        public String code;

        public String diagnosticCode;

        public Error() {}

        public Error(String message, String code, String diagnosticCode) {
            this.message = message;
            this.code = code;
            this.diagnosticCode = diagnosticCode;
        }

    }

}
