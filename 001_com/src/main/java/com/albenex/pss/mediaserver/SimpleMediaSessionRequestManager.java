/*
 * Hands every request to the single handler given at construction; the playback flag does not
 * affect the choice.
 */
package com.albenex.pss.mediaserver;

public class SimpleMediaSessionRequestManager implements MediaSessionRequestManager {
    private final MediaSessionRequestHandler sessionRequestHandler;

    public SimpleMediaSessionRequestManager(MediaSessionRequestHandler sessionRequestHandler) {
        this.sessionRequestHandler = sessionRequestHandler;
    }

    @Override
    public MediaSessionRequestHandler selectHandler(boolean playback) {
        return sessionRequestHandler;
    }
}
