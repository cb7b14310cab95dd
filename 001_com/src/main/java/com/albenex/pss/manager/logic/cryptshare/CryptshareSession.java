/*
 * Holds a login session's email address, token and expiry instant. It reports whether the current
 * time from DateUtil still lies before that expiry.
 */
package com.albenex.pss.manager.logic.cryptshare;

import com.albenex.pss.util.DateUtil;

import java.time.Instant;

public class CryptshareSession {
    private String emailAddress;

    private String token;

    private Instant validUntil;

    public CryptshareSession() {

    }

    public CryptshareSession(String emailAddress, String token, Instant validUntil) {
        this.emailAddress = emailAddress;
        this.token = token;
        this.validUntil = validUntil;
    }

    /**
     * True only strictly before validUntil, so at the exact expiry instant the session already
     * counts as expired.
     */
    public boolean isValid() {
        return DateUtil.getInstant().isBefore(validUntil);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getToken() {
        return token;
    }

    public Instant getValidUntil() {
        return validUntil;
    }
}
