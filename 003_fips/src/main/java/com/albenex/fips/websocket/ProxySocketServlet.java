/*
 * Registers one WebSocket path on a servlet and creates a fresh ProxyWebSocket for each upgraded
 * connection, so each client gets its own pair of sessions. Every endpoint shares the one client
 * from SingletonClient, built from the same startup config.
 */
package com.albenex.fips.websocket;

import com.albenex.fips.config.InboundProxyConfig;
import com.albenex.fips.config.ServerStartupConfig;

import java.time.Duration;

import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

/**
 * A Servlet which registers an ws/wss url with {@link ProxyWebSocket} endpoint
 */
public class ProxySocketServlet extends JettyWebSocketServlet {
    private static final long serialVersionUID = -455062918608432927L;

    private final InboundProxyConfig config;
    private final ServerStartupConfig startupConfig;
    private final String endpoint;

     ProxySocketServlet(InboundProxyConfig config, ServerStartupConfig startupConfig, String endpoint) {
        this.config = config;
        this.endpoint = endpoint;
        this.startupConfig = startupConfig;
    }

    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        // The idle timeout is given in milliseconds and applies to the incoming sessions; the
        // outgoing side takes the shared client's idle timeout.
        factory.setIdleTimeout(Duration.ofMillis(startupConfig.getWsIdleTimeout()));
        factory.addMapping(endpoint,
                (upgradeRequest, upgradeResponse) -> new ProxyWebSocket(config,
                        SingletonClient.instance(startupConfig)));
    }
}
