/*
 * Groups the inbound listeners with the optional outbound one; it is valid when each member is.
 */
package com.albenex.fips.config;

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;

import java.util.List;
import java.util.Optional;

public class ServerTrafficConfig implements Config {

    public final List<InboundProxyConfig> inbound;
    public final Optional<OutboundProxyConfig> outbound;

    public ServerTrafficConfig(final List<InboundProxyConfig> inbound, final Optional<OutboundProxyConfig> outbound) {
        this.inbound = inbound;
        this.outbound = outbound;
    }

    @Override
    public String toString() {
        // Empty parts print as UNDEFINED; several inbound entries are joined by commas.
        return format("Config:\n\tInbound: %s\n\tOutbound: %s",
            inbound.isEmpty() ? "UNDEFINED" : inbound.stream().map(Object::toString).collect(joining(",")),
            outbound.isEmpty() ? "UNDEFINED" : outbound.stream().map(Object::toString).collect(joining(","))
        );
    }

    @Override
    public boolean valid() {
        // allMatch is true on an empty stream, so a configuration with no inbound and no outbound
        // entries counts as valid.
        return inbound.stream().allMatch(Config::valid) &&  outbound.stream().allMatch(Config::valid);
    }

}
