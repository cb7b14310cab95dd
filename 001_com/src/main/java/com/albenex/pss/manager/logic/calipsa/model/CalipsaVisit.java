package com.albenex.pss.manager.logic.calipsa.model;

import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.time.Instant;

/**
 * A web visit with the access and refresh tokens that the redaction service was given for it. The
 * expiry stays null until the first successful token check sets it.
 */
public class CalipsaVisit {
    private final PssVisit currentVisit;
    private final String accessToken;
    private final String refreshToken;
    /**
     * Not final and not set by the constructor; null means no token check has succeeded yet.
     */
    private Instant expirationTimestamp;

    public CalipsaVisit(PssVisit currentVisit, String accessToken, String refreshToken) {
        this.currentVisit = currentVisit;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public PssVisit currentVisit() {
        return currentVisit;
    }

    public String accessToken() {
        return accessToken;
    }

    public String refreshToken() {
        return refreshToken;
    }

    /**
     * The visit's language as a BCP 47 tag, or null when the visit has no bundle.
     */
    public String languageTag() {
        // A missing visit or bundle gives null rather than failing, so callers must allow for no
        // language.
        if (currentVisit == null || currentVisit.getClientBundle() == null) {
            return null;
        }
        // e.g. a British English locale gives en-GB.
        return currentVisit.getClientBundle().getLocale().toLanguageTag();
    }

    public Instant expirationTimestamp() {
        return expirationTimestamp;
    }

    public void setExpirationTimestamp(Instant expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }
}
