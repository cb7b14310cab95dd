/*
 * Builds a TLS server context that presents the key store's key and installs a trust manager under
 * which every client chain passes the handshake and any use on the client side is refused. The key
 * manager uses the platform's default algorithm, and the context gets its own SecureRandom.
 */
package com.albenex.pss.util.http.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class SslContextUtils {

    /**
     * A server context with the key store's key, that accepts any client certificate at the TLS
     * level: the application checks client certificates itself.
     */
    public static SSLContext getServerTrustAllSslContext(KeyStore keyStore, String passphrase) throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null passphrase reaches the key manager as a null password rather than an empty one.
        kmf.init(keyStore, passphrase == null ? null : passphrase.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] { new TrustAllClientsManager() }, new SecureRandom());
        return context;
    }

    /**
     * Each client check returns without looking at the chain, so the handshake never fails on the
     * client certificate; each server check always throws, so a client connection using this
     * manager cannot complete.
     */
    private static class TrustAllClientsManager extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            throw new java.security.cert.CertificateException("Server use only");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws java.security.cert.CertificateException {
            throw new java.security.cert.CertificateException("Server use only");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws java.security.cert.CertificateException {
            throw new java.security.cert.CertificateException("Server use only");
        }

        /**
         * An empty list means the server names no certificate authorities when it asks the client
         * for a certificate.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
