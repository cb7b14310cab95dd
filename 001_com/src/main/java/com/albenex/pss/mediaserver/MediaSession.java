package com.albenex.pss.mediaserver;

public interface MediaSession {

    /**
     * Milliseconds after which the session will expire normally
     */
    public static final long EXPIRY_TIME_MS = 30_000;

    String getOrigin();

    /**
     * Indicate that this session is valid
     */
    void touch();

    /**
     * Determines whether the data returned by HTTP GET for this session can be
     * cached.
     */
    default boolean allowCaching() {
        return true;
    }
}
