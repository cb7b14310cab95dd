/*
 * Builds a started Jetty HTTP client that presents a client certificate and can check servers
 * against a given trust store. Certificate, trust store and both passwords arrive encrypted and
 * are first decrypted with the encryptor from logic.certificateLogic(). Each decrypted value is
 * Base64 PKCS12 data, which createKeyStore loads and which key and trust manager factories then
 * turn into managers. Those managers feed HttpUtil.createClientSslContextFactory, and the
 * resulting factory is wired into a single-selector connector, an HTTP/1 transport and a small
 * named thread pool. Setup failures surface as IOException, and a missing certificate or password
 * surfaces as IllegalArgumentException.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class MtlsHttpClientUtil {

	public static HttpClient createMtlsClient(Logic logic, String clientCertificate, String clientCertPassword, String trustStoreBase64, String trustStorePassword) throws IOException {
		return createMtlsClient(logic, clientCertificate, clientCertPassword, trustStoreBase64, trustStorePassword, "SecureHttpClient-" + StringUtil.generateSignature(4));
	}
	
	public static HttpClient createMtlsClient(Logic logic, String clientCertificate, String clientCertPassword, String trustStoreBase64, String trustStorePassword, String threadName) throws IOException {
		// Both the certificate and its password must be non-empty. The IllegalArgumentException in
		// the else branch is thrown outside the try, so it is not turned into an IOException.
		if (!StringUtil.isEmpty(clientCertificate) && !StringUtil.isEmpty(clientCertPassword)) {
		    try {
			    KeyManager[] keyManagers = getKeyManagers(logic, clientCertificate, clientCertPassword);
			    // This is null when either trust store argument is null; it is passed on unchanged
			    // to the SSL context factory.
			    TrustManager[] trustManagers = getTrustManagers(logic, trustStoreBase64, trustStorePassword);

			    SslContextFactory.Client sslContextFactory = HttpUtil.createClientSslContextFactory(keyManagers, trustManagers, false);
			    
			    ClientConnector clientConnector = new ClientConnector();
			    // One selector thread handles I/O for every connection of this client.
			    clientConnector.setSelectors(1);
			    clientConnector.setSslContextFactory(sslContextFactory);

			    // Create HttpClientTransport with appropriate settings
			    HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);

			    ThreadUtil.FixedThreadNamer poolThreadNamer = new ThreadUtil.FixedThreadNamer(threadName, false);
				ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, true, 0);

			    // Create and configure the HttpClient
			    HttpClient httpClient = new HttpClient(transport);
			    // The pool has at most 8 threads and at least 0, idle threads end after 100 ms,
			    // and no threads are reserved; the null queue and thread group take the pool's
			    // defaults.
			    httpClient.setExecutor(new QueuedThreadPool(8, 0, 100, 0, null, null, poolThreadFactory));
			    httpClient.setIdleTimeout(HttpUtil.CLIENT_IDLE_TIMEOUT);

			    // The client is returned already started, so the caller owns it and must stop it
			    // when done.
			    httpClient.start();

			    return httpClient;
		    } catch (Exception e) {
		        // Every failure, including an IOException from the helpers, is wrapped again with
		        // the cause's message appended.
		        throw new IOException("Failed to create mTLS client : " + e.getMessage(), e);
		    }
		} else {
		    throw new IllegalArgumentException("Missing client certificate or password from mTLS configuration");
		}
	}

	/**
	 * Decodes Base64 data into PKCS12 bytes and loads them with keypass. An IOException from load,
	 * such as a wrong password, is rethrown as it is. Other failures, including bad Base64 or a
	 * null keypass, become IOException.
	 */
	static KeyStore createKeyStore(String data, String keypass) throws IOException {
        try {
			byte[] p12Bytes = Base64.decode(data);
        	KeyStore keyStore = KeyStore.getInstance("PKCS12");
        	try (ByteArrayInputStream bais = new ByteArrayInputStream(p12Bytes)) {
        		keyStore.load(bais, keypass.toCharArray());
        	}
            return keyStore;
        } catch (IOException e) {
        	throw e;
        } catch (Exception e) {
        	throw new IOException(e);
        }
	}
	
    static KeyManager[] getKeyManagers(Logic logic, String clientCertificate, String clientCertPassword) throws IOException {
        try {
            // Both values are decrypted before use, so callers pass the stored encrypted strings.
            String p12Data = logic.certificateLogic().getEncryptor().decrypt(clientCertificate);
            String pass = logic.certificateLogic().getEncryptor().decrypt(clientCertPassword);

            KeyStore keyStore = createKeyStore(p12Data, pass);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password is also used as the private key password, so the PKCS12 must
            // protect its key with the same password.
            keyManagerFactory.init(keyStore, pass.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (IOException e) {
        	throw e;
        } catch (Exception e) {
            throw new IOException("Failed to load client key managers", e);
        }
    }

    static TrustManager[] getTrustManagers(Logic logic, String trustStoreBase64, String trustStorePassword) throws IOException {
    	// Unlike the client certificate check, only null counts as absent here; empty strings go
    	// on to decryption.
    	if (trustStoreBase64 != null && trustStorePassword != null) {
	        try {
	            String p12Data = logic.certificateLogic().getEncryptor().decrypt(trustStoreBase64);
	            String pass = logic.certificateLogic().getEncryptor().decrypt(trustStorePassword);
	            
	            KeyStore trustStore = createKeyStore(p12Data, pass);

	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            tmf.init(trustStore);
	            return tmf.getTrustManagers();
	        } catch (Exception e) {
	            throw new IOException("Failed to load trust managers", e);
	        }
    	}
    	return null;
    }
       
}
