/*
 * Holds an id token and an access token side by side, as two public fields.
 */
package com.albenex.pss.manager.logic.authentication;

public class AuthTokens {

    public String idToken;
    public String accessToken;

    public AuthTokens(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
