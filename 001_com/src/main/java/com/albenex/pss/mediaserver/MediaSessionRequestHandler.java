/*
 * Contract for a handler that builds resource URIs and reports routing details. A null from
 * isHttps can mean the value is unknown.
 */
package com.albenex.pss.mediaserver;

public interface MediaSessionRequestHandler {

    public boolean alwaysGoesToCore();
    String getHostName();
    String getRootUrl();
    Boolean isHttps();

    String getResourceUri(String sessionName, String resourceName);
}
