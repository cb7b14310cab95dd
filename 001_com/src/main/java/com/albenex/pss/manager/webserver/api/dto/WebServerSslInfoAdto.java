/*
 * Reports the TLS protocols and cipher suites of the running Jetty connectors. For each
 * ServerConnector, the constructor finds its SSL connection factory and creates a fresh SSLEngine
 * from it. It lists every supported protocol and cipher and marks the enabled ones. A connector is
 * reported only if at least one of these lists is non-empty.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebServerSslInfoAdto {
    /**
     * One protocol or cipher name, with whether it is enabled.
     */
    public static class Entry {
        public String name;
        public boolean enabled;
    }

    public static class ConnectorInfo {
        public String name;
        public String host;
        public int port;
        public List<Entry> protocols;
        public List<Entry> ciphers;
    }

    public boolean sslEnabled;
    public List<ConnectorInfo> connectors;

    public WebServerSslInfoAdto(Connector[] connectors) {
        // With a null or empty array, connectors stays null and sslEnabled stays false. Otherwise
        // sslEnabled is set before any connector is inspected.
        if(connectors != null && connectors.length > 0){
            this.connectors = new ArrayList<>();
            sslEnabled = true;

            for(Connector connector : connectors){
                if(connector instanceof ServerConnector sc){
                    ConnectorInfo ci = new ConnectorInfo();
                    ci.name = sc.getName();
                    ci.host = sc.getHost();
                    ci.port = sc.getPort();

                    // If a connector has several SSL factories, the lists from the last one are
                    // kept.
                    for(ConnectionFactory cf : sc.getConnectionFactories()){
                        if(cf instanceof SslConnectionFactory sslf){
                            SslContextFactory sslContextFactory = sslf.getSslContextFactory();
                            // A new engine is built only to read the supported and enabled sets
                            // from the context factory's configuration.
                            SSLEngine engine = sslContextFactory.newSSLEngine();
                            ci.protocols = buildList(engine.getSupportedProtocols(), engine.getEnabledProtocols());
                            ci.ciphers = buildList(engine.getSupportedCipherSuites(), engine.getEnabledCipherSuites());
                        }
                    }

                    // Connectors without an SSL factory leave both lists null and are dropped
                    // here.
                    if(!CollectionUtil.isEmpty(ci.protocols) || !CollectionUtil.isEmpty(ci.ciphers)){
                        this.connectors.add(ci);
                    }
                }
            }
        }
    }

    /**
     * Gives one entry per available name, in order, enabled when the name is in the enabled array.
     * Supported [TLSv1.2, TLSv1.3] with enabled [TLSv1.3] gives TLSv1.2 false and TLSv1.3 true. A
     * null enabled array marks every entry false.
     */
    private List<Entry> buildList(String[] available, String[] enabled) {
        return Arrays.stream(available).map( n -> {
                Entry e = new Entry();
                e.name = n;
                e.enabled = enabled != null && Arrays.asList(enabled).contains(n);
                return e;
                } ).collect(Collectors.toList());
    }
}
