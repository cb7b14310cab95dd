/*
 * Maps any type and identifier to a dummy endpoint whose path is /type/identifier.
 */
package com.albenex.pss.manager.webserver.rtsp;

public class RtspDummyEndpointResolver implements RtspEndpointResolver {
    @Override
    public RtspEndpoint resolveEndpoint(String type, String identifier) {
        return new RtspDummyEndpoint(null, "/" + type + "/" + identifier);
    }
}
