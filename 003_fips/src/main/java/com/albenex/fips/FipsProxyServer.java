/*
 * Wraps one Jetty Server that proxies traffic, with one connector per configured endpoint. Loading
 * the class registers the Bouncy Castle FIPS and JSSE security providers at top priority for the
 * whole JVM. The constructor only stores the configs and creates the Server on the shared pool.
 * start adds the outbound connector and handler first, then one TLS connector and handler per
 * inbound config, starts Jetty and maps any failure to a StartResult. Each handler is tied to its
 * connector through an "@name" virtual host, and App's monitor uses alive and stop.
 */
package com.albenex.fips;

import com.albenex.fips.config.HttpConfigHelper;
import com.albenex.fips.config.InboundProxyConfig;
import com.albenex.fips.config.OutboundProxyConfig;
import com.albenex.fips.config.ProxyMode;
import com.albenex.fips.config.SSLConfigHelper;
import com.albenex.fips.config.ServerStartupConfig;
import com.albenex.fips.servlet.HttpProxyHelper;
import com.albenex.fips.websocket.SocketProxyHelper;

import java.io.IOException;
import java.net.BindException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FipsProxyServer {

    private static final Logger LOG = LoggerFactory.getLogger(FipsProxyServer.class);
    /**
     * Connectors and handlers are added to this server only inside start.
     */
    private final Server server;
    private final Optional<OutboundProxyConfig> outboundConfig;
    private final List<InboundProxyConfig> inboundConfigs;
    private final ServerStartupConfig startupConfig;

    static {
        LOG.debug("Setting up FIPS config");

        // Both providers go to position 1, so the JSSE provider, inserted second, ends first and
        // the FIPS provider second, both ahead of the JDK defaults. The true argument selects the
        // JSSE provider's FIPS mode.
        Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
        Security.insertProviderAt(new BouncyCastleJsseProvider(true), 1);

        LOG.debug("....done FIPS config.");
    }

    /**
     * @param outboundConfig This is to set up a HTTP server which will on-load non-ssl traffic to
     *                       an external ssl server
     * @param inboundConfigs These are for HTTPS / WSS connectors; each describes an external (HTTP / WS) host:port
     *                       with SSL keystore / password info
     */
    public FipsProxyServer(
            final Optional<OutboundProxyConfig> outboundConfig,
            final List<InboundProxyConfig> inboundConfigs,
            final ServerStartupConfig startupConfig,
            final ThreadPool threadPool) {
        this.outboundConfig = outboundConfig;
        this.inboundConfigs = inboundConfigs;
        this.startupConfig = startupConfig;
        LOG.info("Creating proxying server...");
        this.server = new Server(threadPool);
        LOG.info("..created server");
    }

    public StartResult start() {
        try {
            // The outbound handler is added before the inbound ones. Building the inbound TLS
            // connectors loads keystores, and the checked exceptions from that surface in the
            // catches below.
            server.setHandler(withInboundHandlers(withOutboundHandlers(new HandlerCollection())));
            server.start();
            return StartResult.SUCCESS;
        } catch (IOException io) {
            LOG.error(String.format("IO start error: %s\n\tConfig: \n\tIn: %s: \n\tOut: %s", io.getMessage(), inboundConfigs, outboundConfig), io);
            // An IOException may be a port binding failure, a keystore load failure or something
            // else; mapToErrorCode decides which.
            return mapToErrorCode(io);
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            LOG.error(String.format("Server start error: %s\n\tConfig: \n\tIn: %s: \n\tOut: %s", e.getMessage(), inboundConfigs, outboundConfig), e);
            return StartResult.SSL_CONFIG_ERROR;
        } catch (Exception e) {
            LOG.error(String.format("Generic Server start error: %s\n\tConfig: \n\tIn: %s: \n\tOut: %s", e.getMessage(), inboundConfigs, outboundConfig), e);
            return StartResult.SERVER_START_ERROR;
        }
    }

    private HandlerCollection withOutboundHandlers(HandlerCollection handlers) {
        outboundConfig.ifPresent(config -> {
            String connectorId = "outboundconnector";
            configureOutboundConnector(connectorId, config);
            handlers.addHandler(setupHandlerForOutboundProxying(connectorId, config));
        });
        return handlers;
    }

    private HandlerCollection withInboundHandlers(HandlerCollection handlers) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        int inboundIndex = 0;
        for (InboundProxyConfig config : inboundConfigs) {
            String connectorId = "inboundconnector" + (inboundIndex++);
            configureInboundConnector(connectorId, config);
            handlers.addHandler(setupInboundProxyHandler(connectorId, config));
        }
        return handlers;
    }

    private StartResult mapToErrorCode(IOException io) {
        // The BindException may be the exception itself or its immediate cause. Deeper nesting
        // falls through to the other checks.
        if (bindingError(io) || bindingError(io.getCause())) {
            return StartResult.PORT_BINDING_ERROR;
        } else if (keystoreError(io)) {
            return StartResult.SSL_CONFIG_ERROR;
        } else {
            return StartResult.SERVER_START_ERROR;
        }
    }

    private boolean bindingError(Throwable t) {
        return t instanceof BindException;
    }

    private boolean keystoreError(IOException e) {
        // Keystore failures are recognised only by the message containing "PKCS12 key store". Any
        // other wording maps to SERVER_START_ERROR.
        return e.getMessage() != null && e.getMessage().contains("PKCS12 key store");
    }

    private ServletContextHandler setupInboundProxyHandler(String connectorName, InboundProxyConfig config) {
        // The flags enable the session and security handlers on this context.
        ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);

        HttpProxyHelper.configureInboundHttpProxying(config, servletContextHandler, startupConfig);
        // HTTP and WebSocket proxying share the same context, so one inbound connector serves both
        // kinds of traffic.
        SocketProxyHelper.configureSocketProxying(config, servletContextHandler, startupConfig);

        // The "@name" form limits this context to requests from the connector with that name,
        // which setupConnector sets from the same id.
        servletContextHandler.setVirtualHosts(new String[]{"@" + connectorName});
        return servletContextHandler;
    }

    private ServletContextHandler setupHandlerForOutboundProxying(String connectorName, OutboundProxyConfig config) {
        ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);

        // Outbound proxying handles HTTP only; no socket proxying is set up on this context.
        HttpProxyHelper.configureOutboundHttpProxying(config, servletContextHandler, startupConfig);

        servletContextHandler.setVirtualHosts(new String[]{"@" + connectorName});
        return servletContextHandler;
    }

    private void configureInboundConnector(String connectorId, InboundProxyConfig config)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        setupConnector(
                connectorId,
                SSLConfigHelper.sslConnector(server, config.listenHost, config.listenPort, config.keyTrustStore),
                config.mode);
    }

    private void configureOutboundConnector(String connectorId, OutboundProxyConfig config) {
        setupConnector(
                connectorId,
                HttpConfigHelper.httpConnector(server, config.listenPort),
                config.mode);
    }

    /**
     * Every connector gets the same idle timeout from the startup config. The name set here must
     * equal the id used in the handler's virtual host. A connector with no host logs "N/A".
     */
    private void setupConnector(String connectorId, ServerConnector connector, ProxyMode mode) {
        connector.setIdleTimeout(startupConfig.getHttpConnectorIdleTimeout());
        connector.setName(connectorId);
        LOG.info(String.format("Adding %s connector at %s:%s, with %s ms idle timeout",
                mode,
                connector.getHost() != null ? connector.getHost() : "N/A",
                connector.getPort(),
                connector.getIdleTimeout()));
        server.addConnector(connector);
    }

    public void stop() throws Exception {
        server.stop();
    }

    public boolean alive() {
        // False both before start and after stop or a failed start; App's monitor and watchdog
        // poll this.
        return server.isRunning();
    }


}
