/*
 * A handler for when no media server is present: every resource maps to one fixed path, requests
 * always go to core, and there is no host, root URL or HTTPS setting.
 */
package com.albenex.pss.mediaserver;

public class NoopMediaSessionRequestHandler implements MediaSessionRequestHandler {

    @Override
    public String getResourceUri(String sessionName, String resourceName) {
        // Ignores both arguments.
        return "/noMediaServer";
    }

    @Override
    public boolean alwaysGoesToCore() {
        return true;
    }

    @Override
    public String getHostName() {
        return null;
    }

    @Override
    public String getRootUrl() {
        return null;
    }

    @Override
    public Boolean isHttps() {
        return null;
    }
}
