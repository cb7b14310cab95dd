package com.albenex.fips.servlet;

import jakarta.servlet.http.HttpServletRequest;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.proxy.AsyncProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pass incoming HTTP requests to a {@link AsyncProxyServlet} at a target url, using secure HTTPS protocol.
 */
public class OutboundProxyServlet extends AsyncProxyServlet {
    private static final long serialVersionUID = -3784681921798928571L;
    private static final Logger LOG = LoggerFactory.getLogger(OutboundProxyServlet.class);

    @Override
    protected HttpClient newHttpClient() {
        // The connector carries the SSL context factory, so connections the client opens for https
        // URLs use that TLS setup.
        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSslContextFactory(createClientSslContextFactory());
        HttpClient client = super.newHttpClient(clientConnector);
        LOG.info(String.format(
                "HttpClient created with:" +
                        "\n\tIdle timeout=%s ms" +
                        "\n\tConnect timeout=%s ms" +
                        "\n\tMax connections=%s" +
                        "\nServlet timeout: %s ms",
                client.getIdleTimeout(),
                client.getConnectTimeout(),
                client.getMaxConnectionsPerDestination(),
                getTimeout() == 0 ? "Infinite" : getTimeout()
        ));
        return client;
    }

    /**
     * Connects to targets with HTTPS. Server certificates are verified against the platform's default trust store.
     */
    private SslContextFactory.Client createClientSslContextFactory() {
        try {
            SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
            SSLContext context = SSLContext.getInstance(sslContextFactory.getProtocol());
            // Null key managers, trust managers and random source make the JDK use its defaults,
            // so no client certificate is configured and server certificates are checked against
            // the default trust store.
            context.init(null, null, null);
            sslContextFactory.setSslContext(context);
            return sslContextFactory;
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOG.error("Error on creating SSLContextFactory", e);
            // Rethrown unchecked because newHttpClient() declares no checked exceptions, so a
            // missing TLS algorithm stops client creation.
            throw new IllegalStateException("Unable to create forwarding http client", e);
        }
    }

    @Override
    protected String rewriteTarget(HttpServletRequest clientRequest) {
        String result = super.rewriteTarget(clientRequest)
                .replace("http://", "https://");

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Forwarding %s:%s to target %s", clientRequest.getMethod(), clientRequest, result));
        }

        return result;
    }
}
