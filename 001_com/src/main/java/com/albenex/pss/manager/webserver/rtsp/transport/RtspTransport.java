/*
 * Holds the transport schemes of an RTSP Transport header value, in the order they were added.
 * parse splits the text on commas and hands each entry to RtspTransportScheme.parse.
 */
package com.albenex.pss.manager.webserver.rtsp.transport;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RtspTransport {
    private List<RtspTransportScheme> schemes = new ArrayList<>();

    public RtspTransport addScheme(RtspTransportScheme scheme) {
        schemes.add(scheme);
        return this;
    }

    public List<RtspTransportScheme> getSchemes() {
        return schemes;
    }

    public String toString() {
        return StringUtil.cList(schemes);
    }

    public static RtspTransport parse(String transportSpecs) {
        RtspTransport result = new RtspTransport();
        if (transportSpecs != null) {
            // An entry that fails to parse is dropped rather than failing the whole header, and
            // null input gives an empty transport.
            for (String singleSpec : transportSpecs.split(",")) {
                RtspTransportScheme t = RtspTransportScheme.parse(singleSpec);
                if (t != null) {
                    result.addScheme(t);
                }
            }
        }
        return result;
    }
}
