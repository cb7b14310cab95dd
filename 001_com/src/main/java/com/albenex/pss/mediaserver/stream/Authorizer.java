/*
 * Defines one hook that can adjust an outgoing Jetty client request before it is sent.
 */
package com.albenex.pss.mediaserver.stream;

import org.eclipse.jetty.client.api.Request;

public interface Authorizer {
    public void authorize(Request request);
}
