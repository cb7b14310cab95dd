/*
 * Builds a TLS-terminating Jetty connector. sslConnector creates a server SSL context without
 * client authentication, loads the PKCS12 keystore bytes into it, points it at the Bouncy Castle
 * JSSE and FIPS providers with PKIX key management, and wraps it in a connector whose SSL layer
 * feeds an HTTP factory with a 32 KB buffer. Keystore and certificate errors propagate to the
 * caller.
 */
package com.albenex.fips.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Optional;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SSLConfigHelper {

    public static final String PKCS_12_TYPE = "PKCS12";
    public static final String PKIX_MANAGER_ALGORITHM = "PKIX";
    public static final int DEFAULT_BUFFER_SIZE = 32768;

    public static ServerConnector sslConnector(final Server server, final Optional<String> host, final int port, final KeyTrustStoreConfig keyTrustStoreConfig)
        throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {

        final SslContextFactory.Server contextFactory = new SslContextFactory.Server();
        contextFactory.setNeedClientAuth(false);

        setupStores(keyTrustStoreConfig, contextFactory);

        setupFips(contextFactory);

        return buildSslConnector(contextFactory, https(), server, host, port);
    }

    private static void setupStores(final KeyTrustStoreConfig keyTrustStoreConfig, final SslContextFactory.Server contextFactory)
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

        final KeyStore keyStore = KeyStore.getInstance(PKCS_12_TYPE);
        // Load reads the whole byte array; a wrong password or malformed data makes it throw
        // IOException, which sslConnector passes on.
        keyStore.load(new ByteArrayInputStream(keyTrustStoreConfig.keystore), keyTrustStoreConfig.keystorePassword.toCharArray());

        contextFactory.setKeyStore(keyStore);
        contextFactory.setKeyStorePassword(keyTrustStoreConfig.keystorePassword);

    }

    private static void setupFips(final SslContextFactory.Server contextFactory) {
        // Provider names are resolved when the context factory starts, so the Bouncy Castle JSSE
        // and FIPS providers must be registered by then.
        contextFactory.setProvider("BCJSSE");
        contextFactory.setKeyStoreProvider("BCFIPS");
        contextFactory.setKeyManagerFactoryAlgorithm(PKIX_MANAGER_ALGORITHM);
    }


    private static ServerConnector buildSslConnector(final SslContextFactory.Server contextFactory, final HttpConnectionFactory http,
                                                     final Server server, final Optional<String> host, final int port) {
        contextFactory.setProvider("BCJSSE");
        // Factory order matters: the SSL factory decrypts first, then hands the stream to the
        // protocol named by the HTTP factory, which parses requests.
        final ServerConnector connector = new ServerConnector(server, new ConnectionFactory[]{new SslConnectionFactory(contextFactory, http.getProtocol()), http});

        // With no host, Jetty binds all interfaces.
        host.ifPresent(connector::setHost);
        connector.setPort(port);
        return connector;
    }

    private static HttpConnectionFactory https() {
        final HttpConfiguration https = new HttpConfiguration();
        https.setOutputBufferSize(DEFAULT_BUFFER_SIZE);
        // The false argument disables Jetty's SNI host check for requests on this connector.
        https.addCustomizer(new SecureRequestCustomizer(false));

        return new HttpConnectionFactory(https);
    }

}
