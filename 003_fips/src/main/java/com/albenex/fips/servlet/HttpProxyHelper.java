package com.albenex.fips.servlet;

import com.albenex.fips.config.InboundProxyConfig;
import com.albenex.fips.config.OutboundProxyConfig;
import com.albenex.fips.config.ProxyMode;
import com.albenex.fips.config.ServerStartupConfig;

import org.eclipse.jetty.proxy.AsyncProxyServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Handles configuring {@link ServletContextHandler} with proxy servers serving HTTP (Not websocket path)
 */
public class HttpProxyHelper {

    /**
     * Set up passed in {@link ServletContextHandler} with a {@link ServletHandler} handling all incoming requests
     * with an {@link InboundProxyServlet}.
     */
    public static void configureInboundHttpProxying(InboundProxyConfig config,
                                                    ServletContextHandler servletContextHandler,
                                                    ServerStartupConfig startupConfig) {
        ServletHolder holder = getInboundServletHolder(config.proxyTarget, config.mode, startupConfig);
        createAndSetHandler(holder, servletContextHandler);
    }

    /**
     * Set up passed in {@link ServletContextHandler} with a {@link ServletHandler} handling all incoming requests
     * with an {@link OutboundProxyServlet}.
     */
    public static void configureOutboundHttpProxying(OutboundProxyConfig config, ServletContextHandler servletContextHandler, ServerStartupConfig startupConfig) {
        ServletHolder holder = getOutboundServletHolder(config.mode, startupConfig);
        createAndSetHandler(holder, servletContextHandler);
    }

    /**
     * Installs a new handler instead of adding to the existing one, so any servlet registered on
     * the context before this call belongs to the handler being replaced; run this before other
     * servlets are added to the same context.
     */
    private static void createAndSetHandler(ServletHolder holder, ServletContextHandler servletContextHandler) {
        ServletHandler handler = new ServletHandler();
        handler.addServletWithMapping(holder, "/*");
        servletContextHandler.setServletHandler(handler);
    }

    private static ServletHolder getInboundServletHolder(String target, ProxyMode mode, ServerStartupConfig startupConfig) {
        InboundProxyServlet servlet = new InboundProxyServlet(target);
        ServletHolder holder = getHolderWithCommonConfigSet(mode, startupConfig, servlet);
        // The mode's protocol prefix and the host[:port] target are joined with nothing between
        // them, so the prefix must carry the scheme separator itself.
        holder.setInitParameter("proxyTo", mode.httpProtocol + target);
        return holder;
    }

    private static ServletHolder getOutboundServletHolder(ProxyMode mode, ServerStartupConfig startupConfig) {
        OutboundProxyServlet servlet = new OutboundProxyServlet();
        return getHolderWithCommonConfigSet(mode, startupConfig, servlet);
    }

    /**
     * Async support must be on because AsyncProxyServlet relies on asynchronous servlet I/O; init
     * parameters are text, so the numbers go in as strings, and maxConnections depends on the
     * proxy mode.
     */
    private static ServletHolder getHolderWithCommonConfigSet(ProxyMode mode, ServerStartupConfig startupConfig, AsyncProxyServlet servlet) {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        holder.setInitParameter("maxThreads", Integer.toString(startupConfig.getThreadpoolSize()));
        holder.setInitParameter("timeout", Long.toString(startupConfig.getHttpTimeout()));
        holder.setInitParameter("idleTimeout", Long.toString(startupConfig.getHttpIdleTimeout()));
        holder.setInitParameter("maxConnections", Integer.toString(startupConfig.getMaxConnections(mode)));
        return holder;
    }
}
