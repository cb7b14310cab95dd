/*
 * Describes one HTTPS listener whose traffic is forwarded to a target address, together with the
 * keystore used to terminate TLS; the mode is always HTTPS_TO_HTTP.
 */
package com.albenex.fips.config;

import static com.albenex.fips.config.ProxyMode.HTTPS_TO_HTTP;
import static java.lang.String.format;

import java.util.Optional;

public class InboundProxyConfig extends AbstractProxyConfig {

    public final Optional<String> listenHost;

    public final String proxyTarget;

    public final KeyTrustStoreConfig keyTrustStore;

    InboundProxyConfig(final Optional<String> listenHost, final int listenPort, final String proxyTarget,
                       final KeyTrustStoreConfig keyTrustStore) {
        super(HTTPS_TO_HTTP, listenPort);
        this.listenHost = listenHost;
        this.proxyTarget = proxyTarget;
        this.keyTrustStore = keyTrustStore;
    }


    @Override
    public String toString() {
        return format("%s: Proxying HTTPS traffic received on https://%s:%s to https://%s", mode.name(), listenHost.orElse("[any]"), listenPort, proxyTarget);
    }

    @Override
    public boolean valid() {
        // An absent host means any interface; a present host must contain non-whitespace
        // characters.
        final boolean validHost = listenHost.isEmpty() || !listenHost.get().isBlank();
        // listenPort > 0 rejects the -1 that ProxyConfigHelper substitutes for an unparseable
        // port.
        return validHost && !proxyTarget.isBlank() && listenPort > 0 && keyTrustStore.valid();
    }
}
