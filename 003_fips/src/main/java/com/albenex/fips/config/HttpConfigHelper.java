/*
 * Builds a plain HTTP Jetty connector on the given port with a 1024-byte output buffer; the
 * connector is returned for the caller to add to the server.
 */
package com.albenex.fips.config;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class HttpConfigHelper {

    public static ServerConnector httpConnector(final Server server, final int port) {
        final HttpConfiguration http = new HttpConfiguration();
        http.setOutputBufferSize(1024);
        final ServerConnector connector = new ServerConnector(server, new ConnectionFactory[]{new HttpConnectionFactory(http)});
        // Loopback only, so remote hosts cannot connect.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        return connector;
    }

}
