/*
 * Builds a Jetty client SSL context factory from the JDK's default trust managers. It checks that
 * the engines the factory creates use HTTPS endpoint identification, which means they verify the
 * server's host name.
 */
package com.albenex.pss.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;

/**
 * The client TLS factory that callers hand their own trust managers.
 */
class HttpUtilTest {

    @Test
    void factoryWithTrustManagersChecksTheServerHostName() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        SslContextFactory.Client factory = HttpUtil.createClientSslContextFactory(null, tmf.getTrustManagers());
        // The factory is started before an engine is requested and stopped in finally, so no
        // started factory outlives the test.
        factory.start();
        try {
            assertEquals("HTTPS", factory.newSSLEngine("example.org", 443).getSSLParameters().getEndpointIdentificationAlgorithm());
        } finally {
            factory.stop();
        }
    }
}
