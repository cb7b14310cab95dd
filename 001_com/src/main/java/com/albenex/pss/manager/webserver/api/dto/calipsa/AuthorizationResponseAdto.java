/*
 * Builds an authorization answer from a CalipsaAuthResponse, keeping the expiry and username only
 * for an allowed result.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthResponse;

/**
 * POJO model used by the Calipsa authorization protocol.
 *
 */
public class AuthorizationResponseAdto {

    public boolean allowed;

    public String expirationTimestamp;

    public String username;

    public AuthorizationResponseAdto() {}

    public AuthorizationResponseAdto(boolean allowed, String expirationTimestamp, String username) {
        this.allowed = allowed;
        this.expirationTimestamp = expirationTimestamp;
        this.username = username;
    }

    /**
     * For a response that is not allowed, expirationTimestamp and username stay null. For an
     * allowed one, the expiry is copied in its toString form, so a null expiry there throws
     * NullPointerException.
     */
    public static AuthorizationResponseAdto from(CalipsaAuthResponse response) {
        AuthorizationResponseAdto auth = new AuthorizationResponseAdto();
        auth.allowed = response.isAllowed();
        if (auth.allowed) {
            auth.expirationTimestamp = response.getExpirationTimestamp().toString();
            auth.username = response.getUsername();
        }
        return auth;
    }
}
