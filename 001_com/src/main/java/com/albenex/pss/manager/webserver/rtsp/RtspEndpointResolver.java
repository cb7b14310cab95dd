/*
 * Looks up the RTSP endpoint for a given type and identifier pair.
 */
package com.albenex.pss.manager.webserver.rtsp;

public interface RtspEndpointResolver {
    public RtspEndpoint resolveEndpoint(String type, String identifier);
}
