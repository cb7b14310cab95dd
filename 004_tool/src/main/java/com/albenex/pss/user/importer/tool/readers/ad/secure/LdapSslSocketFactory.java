package com.albenex.pss.user.importer.tool.readers.ad.secure;

import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.naming.NamingException;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory for LDAPS connections, named to JNDI through "java.naming.ldap.factory.socket", which calls the
 * static getDefault(). It trusts the certificates configured for the local directory; with none configured it uses
 * the JVM's default trust.
 */
public class LdapSslSocketFactory extends SocketFactory {

    /**
     * volatile because setConfiguration and getDefault may run on different threads; getDefault
     * reads it once into a local.
     */
    private static volatile SSLSocketFactory sslSocketFactory;

    private final SSLSocketFactory delegate;

    /**
     * Instances come only from getDefault, each wrapping the factory that is current at that
     * moment.
     */
    private LdapSslSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds the TLS socket factory from the directory's certificate files; must be called before the LDAP context is
     * created.
     */
    public static void setConfiguration(LocalActiveDirectory localActiveDirectory) throws NamingException {
        try {
            KeyStore trustStore = CertificateProvider.createTrustStore(localActiveDirectory);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null store selects the JVM's default trusted certificates.
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered; a null SecureRandom takes the
            // default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            // Set only after the context is fully built, so a failure above leaves the previous
            // factory in place.
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (IOException | GeneralSecurityException e) {
            // Wrapped as NamingException so callers handle it with other LDAP errors; the cause is
            // kept as the root cause.
            NamingException namingException = new NamingException("Cannot set up the LDAPS trust: " + e.getMessage());
            namingException.setRootCause(e);
            throw namingException;
        }
    }

    /**
     * JNDI calls this per connection; before setConfiguration it falls back to the JVM's default
     * SSL socket factory.
     */
    public static SocketFactory getDefault() {
        SSLSocketFactory factory = sslSocketFactory;
        return new LdapSslSocketFactory(factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket that the caller connects itself; JNDI's LDAP provider uses this
        // form when a connect timeout is set.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
