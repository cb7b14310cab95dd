/*
 * Converts a CalipsaRefreshResponse into a flat response made of two token strings and an expiry
 * string.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaRefreshResponse;

public class RefreshTokenResponseAdto {

    public String access_token;

    public String refresh_token;

    public String expirationTimestamp;

    public RefreshTokenResponseAdto() {}

    public RefreshTokenResponseAdto(String access_token, String refresh_token, String expirationTimestamp) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.expirationTimestamp = expirationTimestamp;
    }

    /**
     * Copies both tokens unchanged and turns the expiry into its toString form. A null expiry
     * throws NullPointerException here, while null tokens pass through as null.
     */
    public static RefreshTokenResponseAdto from(CalipsaRefreshResponse response) {
        return new RefreshTokenResponseAdto(response.getAccessToken(),
                                            response.getRefreshToken(),
                                            response.getExpirationTimestamp().toString()
        );
    }
}
