/*
 * A request handler for in-memory sessions that builds resource URIs under a media path beneath
 * the given prefix. It reports that requests always go to core and gives no host, root URL or
 * HTTPS setting.
 */
package com.albenex.pss.mediaserver;

public class MediaServerInMemorySessionRequestHandler implements MediaSessionRequestHandler {

    private final String uriPrefix;

    public MediaServerInMemorySessionRequestHandler(String uriPrefix) {
        this.uriPrefix = createRootUri(uriPrefix);
    }

    @Override
    public String getResourceUri(String sessionName, String resourceName) {
        return uriPrefix + sessionName + "/" + resourceName;
    }

    /**
     * Example: "/api" and "/api/" both become "/api/media/", so getResourceUri("s1", "r") gives
     * "/api/media/s1/r".
     */
    private static String createRootUri(String root) {
        if (!root.endsWith("/")) {
            root += "/";
        }

        root += "media/";

        return root;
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
