/*
 * Base holding proxy mode and listen port; subclasses pass their fixed mode through the
 * package-private constructor.
 */
package com.albenex.fips.config;

public abstract class AbstractProxyConfig implements Config {

    public final int listenPort;
    public final ProxyMode mode;

    AbstractProxyConfig(final ProxyMode mode, final int listenPort) {

        this.mode = mode;
        this.listenPort = listenPort;

    }

}
