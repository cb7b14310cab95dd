package com.albenex.pss.manager.webserver.api.dto;

/**
 * The error body of the web API and of the device-agent protocol: an optional code that clients
 * act on, the message key that the web client translates, and the key's arguments as strings.
 */
public class ErrorAdto {

    public enum Code {
        ALREADY_LOCKED,
        FEED_EXPIRED,
        MUTUAL_AUTH_FAILED,
        OPTIMISTIC_LOCK_VIOLATION,
        TLS_FAILED
    }

    public Code errorCode;
    public String errorKey;
    public String[] errorArgs;

    public ErrorAdto() {
    }

    public ErrorAdto(Code errorCode, String errorKey, String[] errorArgs) {
        this.errorCode = errorCode;
        this.errorKey = errorKey;
        this.errorArgs = errorArgs;
    }

    /**
     * A device refused the server's mutual-auth key; errorArgs then holds the description and
     * fingerprint of the key the device holds.
     */
    public boolean isMutualAuthKeyFailure() {
        // Both the code and the key must match. Only then is errorArgs known to hold the key's
        // description and fingerprint.
        return errorCode == Code.MUTUAL_AUTH_FAILED && "mutualAuthKeyFailed".equals(errorKey);
    }

    /**
     * The code, key and arguments as one line for logs and exception messages.
     */
    public String getDetailMessage() {
        // Example: MUTUAL_AUTH_FAILED with key "k" and args {"a","b"} gives "MUTUAL_AUTH_FAILED: k
        // a, b". A null code leaves off the prefix.
        StringBuilder sb = new StringBuilder();
        if (errorCode != null) {
            sb.append(errorCode).append(": ");
        }
        sb.append(errorKey);
        if (errorArgs != null && errorArgs.length > 0) {
            sb.append(" ").append(String.join(", ", errorArgs));
        }
        return sb.toString();
    }
}
