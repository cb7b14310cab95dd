/*
 * Adds the WebSocket proxy to a servlet context on two fixed paths, one exact and one prefix, each
 * served by its own ProxySocketServlet sharing the same inbound config.
 */
package com.albenex.fips.websocket;

import com.albenex.fips.config.InboundProxyConfig;
import com.albenex.fips.config.ServerStartupConfig;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * Handles configuring {@link ServletContextHandler} with proxy servers serving WebSocket
 */
public class SocketProxyHelper {
    public static final String WEB_SOCKET_FEEDS_PATH = "/api-ws-feeds";
    public static final String WEB_SOCKET_LIVE_VIEW_PATH = "/liveView/*";

    public static void configureSocketProxying(InboundProxyConfig config, ServletContextHandler context, ServerStartupConfig startupConfig) {
        // The Jetty WebSocket container must be set up on the context before the upgrading
        // servlets are added; null means no extra container configuration.
        JettyWebSocketServletContainerInitializer.configure(context, null);
        context.addServlet(new ServletHolder(new ProxySocketServlet(config, startupConfig, WEB_SOCKET_FEEDS_PATH)), WEB_SOCKET_FEEDS_PATH);
        context.addServlet(new ServletHolder(new ProxySocketServlet(config, startupConfig, WEB_SOCKET_LIVE_VIEW_PATH)), WEB_SOCKET_LIVE_VIEW_PATH);
    }

}
