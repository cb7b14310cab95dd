/*
 * Result of an authorization check: either allowed with an expiry time and username, or refused
 * with both left null.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import java.time.Instant;

public class CalipsaAuthResponse {

    private boolean allowed;
    private Instant expirationTimestamp;
    private String username;

    /**
     * Leaves allowed false and both other fields null, which matches what notAllowed returns.
     */
    public CalipsaAuthResponse() {}

    private CalipsaAuthResponse(boolean allowed, Instant expirationTimestamp, String username) {
        this.allowed = allowed;
        this.expirationTimestamp = expirationTimestamp;
        this.username = username;
    }

    public static CalipsaAuthResponse notAllowed() {
        return new CalipsaAuthResponse(false, null, null );
    }

    public static CalipsaAuthResponse allowed(Instant expirationTimestamp, String username) {
        return new CalipsaAuthResponse(true, expirationTimestamp, username);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public Instant getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public String getUsername() {
        return username;
    }
}
