/*
 * Describes the HTTP_TO_HTTPS listener, which needs only a port.
 */
package com.albenex.fips.config;

import static com.albenex.fips.config.ProxyMode.HTTP_TO_HTTPS;
import static java.lang.String.format;

public class OutboundProxyConfig extends AbstractProxyConfig {

    OutboundProxyConfig(final int listenPort) {
        super(HTTP_TO_HTTPS, listenPort);
    }

    @Override
    public String toString() {
        return format("%s: Receiving traffic on port %s and rewriting to HTTP", mode.name(), listenPort);
    }

    @Override
    public boolean valid() {
        // Only the port is checked, so the -1 that ProxyConfigHelper gives for an unparseable port
        // fails here.
        return listenPort > 0;
    }

}
