/*
 * Turns string port settings into inbound and outbound proxy configurations. Ports are parsed
 * leniently: a non-numeric value is logged and replaced by -1, so building never fails on a bad
 * port and the config's valid() reports it instead.
 */
package com.albenex.fips.config;

import static java.lang.Integer.parseInt;
import static java.lang.String.format;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfigHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyConfigHelper.class);

    public static InboundProxyConfig inboundSslConfig(final Optional<String> inboundHost, final String inboundPort, final String addressOfProxiedToVideoManager, final KeyTrustStoreConfig keyTrustStore) {
        return new InboundProxyConfig(inboundHost, parseIntOrReturn(inboundPort, -1), addressOfProxiedToVideoManager, keyTrustStore);
    }

    public static OutboundProxyConfig outboundSslConfig(final String proxyListenPort) {
        return new OutboundProxyConfig(parseIntOrReturn(proxyListenPort, -1));
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so a missing port gets the
     * default too; for example "80a" gives -1.
     */
    private static int parseIntOrReturn(final String in, final int defaultValue) {
        try {
            return parseInt(in);
        } catch (final NumberFormatException nfe) {
            LOG.warn(format("Invalid int passed in (%s), will return default %s", in, defaultValue));
            return defaultValue;
        }
    }
}
