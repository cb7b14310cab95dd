/*
 * Holds the access token, refresh token and expiry instant that come back together from a token
 * refresh; values enter only through a constructor, since the class has getters but no setters.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import java.time.Instant;

public class CalipsaRefreshResponse {
    private String accessToken;
    private String refreshToken;
    private Instant expirationTimestamp;

    /**
     * Leaves every field null, and with no setters such an instance reports only nulls.
     */
    public CalipsaRefreshResponse() {
    }

    public CalipsaRefreshResponse(String accessToken, String refreshToken, Instant expirationTimestamp) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationTimestamp = expirationTimestamp;
    }

    /**
     * Static factory that just delegates to the three-argument constructor, so both routes build
     * identical objects.
     */
    public static CalipsaRefreshResponse grantRefresh(String accessToken, String refreshToken, Instant expirationTimestamp) {
        return new CalipsaRefreshResponse(accessToken, refreshToken, expirationTimestamp);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Instant getExpirationTimestamp() {
        return expirationTimestamp;
    }
}
