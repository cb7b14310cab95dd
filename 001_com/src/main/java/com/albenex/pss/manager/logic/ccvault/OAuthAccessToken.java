/*
 * Holds a token string with an expiry fixed at construction as the current time plus expiresIn
 * seconds. hasExpired is true from that instant onward.
 */
package com.albenex.pss.manager.logic.ccvault;

import org.jose4j.jwt.NumericDate;

public class OAuthAccessToken
{
    private final NumericDate expiry;
    private final String token;

    public OAuthAccessToken(final String token, final long expiresIn)
    {
        final NumericDate now = NumericDate.now();
        now.addSeconds(expiresIn);
        this.token = token;
        this.expiry = now;
    }

    public boolean hasExpired()
    {
        return NumericDate.now().isOnOrAfter(expiry);
    }

    public String getToken()
    {
        return token;
    }
}
