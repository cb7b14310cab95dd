/*
 * Holds the immutable outcome of a signature check, built only through static factories because
 * the constructor is private. The success flag is true for SUCCESS, NO_SIGNATURE and NOT_VERIFIED
 * alike, so isSuccess also accepts unsigned or unchecked files. Only the fail factories set it
 * false, and they carry a message and an optional cause.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.SignatureVerificationResultType;

public class SignatureVerificationResult {
    private final boolean                   success;
    private final SignatureVerificationResultType result;
    private final String                    message;
    private final Throwable                 exception;

    private SignatureVerificationResult(boolean success, SignatureVerificationResultType result, String message, Throwable exception) {
        this.success = success;
        this.result = result;
        this.message = message;
        this.exception = exception;
    }

    public static SignatureVerificationResult success() {
        return new SignatureVerificationResult(true, SignatureVerificationResultType.SUCCESS, null, null);
    }

    public static SignatureVerificationResult noSignature() {
        return new SignatureVerificationResult(true, SignatureVerificationResultType.NO_SIGNATURE, null, null);
    }

    public static SignatureVerificationResult notVerified() {
        return new SignatureVerificationResult(true, SignatureVerificationResultType.NOT_VERIFIED, null, null);
    }

    /**
     * The caller picks the failure type, and the cause stays null, so getException returns null
     * for results made by this overload.
     */
    public static SignatureVerificationResult fail(SignatureVerificationResultType result, String message) {
        return new SignatureVerificationResult(false, result, message, null);
    }

    public static SignatureVerificationResult fail(SignatureVerificationResultType result, String message, Throwable t) {
        return new SignatureVerificationResult(false, result, message, t);
    }

    public boolean isSuccess() {
        return success;
    }

    public SignatureVerificationResultType getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        // The exception is left out of this text, so read getException for the cause.
        return "SignatureVerificationResult [success=" + success + ", result=" + result + ", message=" + message + "]";
    }
}
