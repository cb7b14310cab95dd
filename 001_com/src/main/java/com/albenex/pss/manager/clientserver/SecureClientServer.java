/*
 * Builds TLS 1.2 SSLContext objects from JKS key and trust stores loaded as classpath resources.
 * The server and client factories differ only in which store files and passwords they pass to
 * createSslContext.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.media.ResourceLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds SSL contexts from the bundled key and trust stores.
 */
public class SecureClientServer {

    private static String SERVER_TRUSTSTORE = "com/albenex/pss/manager/resources/ssl_server_ts.jks";
    private static String SERVER_KEYSTORE = "com/albenex/pss/manager/resources/ssl_server_ks.jks";
    private static char[] SERVER_TRUSTSTOREPW = "password".toCharArray();
    private static char[] SERVER_KEYSTOREPW = "password".toCharArray();
    private static char[] SERVER_KEYPW = "password".toCharArray();
    
    private static String CLIENT_TRUSTSTORE = "com/albenex/pss/manager/resources/ssl_client_ts.jks";
    private static String CLIENT_KEYSTORE = "com/albenex/pss/manager/resources/ssl_client_ks.jks";
    private static char[] CLIENT_TRUSTSTOREPW = "password".toCharArray();
    private static char[] CLIENT_KEYSTOREPW = "password".toCharArray();
    private static char[] CLIENT_KEYPW = "password".toCharArray();
    
    public static SSLContext createServerContext() throws Exception {
    	return createSslContext( SERVER_KEYSTORE, SERVER_KEYSTOREPW, SERVER_KEYPW, SERVER_TRUSTSTORE, SERVER_TRUSTSTOREPW );
    }

    public static SSLContext createClientContext() throws Exception {
    	return createSslContext( CLIENT_KEYSTORE, CLIENT_KEYSTOREPW, CLIENT_KEYPW, CLIENT_TRUSTSTORE, CLIENT_TRUSTSTOREPW );
    }
    
    /**
     * The key store is opened with ksPass while its private keys are unlocked with keyPass, which
     * may differ. A null trustStore leaves trustManagers null, and SSLContext.init then uses the
     * platform's default trust managers; the null SecureRandom likewise selects the default
     * source.
     */
    public static SSLContext createSslContext( String keyStore, char[] ksPass, char[] keyPass, String trustStore, char[] tsPass ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore keystore = KeyStore.getInstance("JKS");
        // A wrong store password makes load throw an IOException.
        keystore.load(ResourceLoader.getResourceInputStream(keyStore), ksPass);  

        TrustManager[] trustManagers = null;
        
        if ( trustStore != null ){
            KeyStore ts = KeyStore.getInstance("JKS");  
            ts.load(ResourceLoader.getResourceInputStream(trustStore), tsPass);
            // SunX509 is used for both the trust and key manager factories and needs the SunJSSE
            // provider in the runtime.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(ts);
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        
        kmf.init(keystore, keyPass);
        // Fixed to TLSv1.2, so both ends must support that protocol version.
        SSLContext sslc = SSLContext.getInstance("TLSv1.2");
        
        sslc.init(kmf.getKeyManagers(), trustManagers, null);  
        return sslc;
    }  
}
