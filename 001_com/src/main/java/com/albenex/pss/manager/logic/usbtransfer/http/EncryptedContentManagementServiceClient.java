/*
 * Builds a Jetty HTTP client that presents a client certificate over TLS, then uses it to POST a
 * public key request to the configured Ecms service and parse the JSON reply into an
 * EcmPublicKeyAdto. The constructor decrypts the private key of the active stored client
 * certificate, loads it with the certificate into an in-memory PKCS12 key store and starts the
 * client. stop shuts the client and its thread pool down afterwards. Each request carries a tenant
 * header taken from the agency id in settings, and the base URL prefers the internal Ecms URL over
 * the ecmsUrl setting.
 */
package com.albenex.pss.manager.logic.usbtransfer.http;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmaClientCertificateRepository;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class EncryptedContentManagementServiceClient {

	/**
	 * Shared parser for response bodies; being static, it is one Gson instance for every client.
	 */
	private final static Gson GSON = MetadataGsonBuilder.createSimpleGson();

	private final Logic logic;
	private final VmaClientCertificateRepository clientCertificateRepository;
	private final HttpClient httpClient;
	/**
	 * Becomes true only after httpClient.start() has returned; stop() checks it before stopping
	 * the client.
	 */
	private boolean mustCleanupClient;

	/**
	 * Idle timeout in milliseconds, 70 seconds, applied to the client's connections.
	 */
	public static final long CLIENT_IDLE_TIMEOUT = 70_000L;

	/**
	 * Each instance starts its own HTTP client and thread pool, so each one needs a matching
	 * stop() call. The constructor throws if the active certificate cannot be decoded or
	 * decrypted, or if the client fails to start.
	 */
	public EncryptedContentManagementServiceClient(final Logic logic, final VmaClientCertificateRepository clientCertificateRepository) throws Exception {
		this.logic = logic;
		this.clientCertificateRepository = clientCertificateRepository;
		this.httpClient = this.createHttpClient();
	}

	private HttpClient createHttpClient() throws Exception {
		// The client is created once and held in a final field, so the certificate that is active
		// now is used for the life of this instance.
		StoredCertificate storedClientCertificate = this.clientCertificateRepository.getActive();

		KeyManager[] keyManagers = this.getKeyManagers(storedClientCertificate);
		// Null trust managers and a null random source make the SSLContext use the platform
		// defaults for server verification and randomness.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, null, null);
		SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
		sslContextFactory.setSslContext(sslContext);
		ClientConnector clientConnector = new ClientConnector();
		// A single selector thread handles network I/O for all connections.
		clientConnector.setSelectors(1);
		clientConnector.setSslContextFactory(sslContextFactory);
		HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
		ThreadUtil.FixedThreadNamer poolThreadNamer = new ThreadUtil.FixedThreadNamer("ecms-client", false);
		ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, true, 0L);
		HttpClient httpClient = new HttpClient(transport);
		// Pool of at most 8 threads and at least 0, with idle threads reclaimed after 100 ms, no
		// reserved threads, the default queue, and threads named ecms-client by the factory.
		httpClient.setExecutor(new QueuedThreadPool(8, 0, 100, 0, null, null, poolThreadFactory));
		httpClient.setIdleTimeout(CLIENT_IDLE_TIMEOUT);
		httpClient.start();
		this.mustCleanupClient = true;
		return httpClient;
	}

	/**
	 * Does nothing unless the client was started by createHttpClient.
	 */
	public void stop() throws Exception {
		if (this.mustCleanupClient) {
			this.httpClient.stop();
		}
	}

	/**
	 * Rebuilds the key material from storage. The certificate is decoded, and the scrambled
	 * private key is decrypted under its key id and decoded with its stored algorithm. Both then
	 * go into a fresh PKCS12 store with no password, so the default KeyManagerFactory can present
	 * them in the TLS handshake.
	 */
	private KeyManager[] getKeyManagers(final StoredCertificate storedClientCertificate) throws GeneralSecurityException, IOException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
		X509Certificate certificate = CertificateUtil.decodeCert(storedClientCertificate.getCertificate());
		StoredPrivateKey storedPrivateKey = storedClientCertificate.getPrivateKey();
		PrivateKey privateKey = CertificateUtil.decodePrivateKey(this.logic.certificateLogic().getEncryptor().decryptBytes(storedPrivateKey.getKeyId(), storedPrivateKey.getScrambledPrivateKey()), storedPrivateKey.getPrivateKeyAlgorithm());
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		// Loading with a null stream initialises an empty key store, which must happen before any
		// entry can be set.
		keyStore.load(null, null);
		keyStore.setKeyEntry("VMA Client Private Key", privateKey, null, new Certificate[] { certificate });
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, null);
		return keyManagerFactory.getKeyManagers();
	}

	/**
	 * Returns null without any network call when USB transfer is disabled in settings. Otherwise
	 * it POSTs with a 10 second timeout and maps the JSON body. Any failure, including a timeout,
	 * an interrupt or bad JSON, is rethrown as EcmsClientException. A non-2xx status, thrown
	 * inside the try, reaches the caller as the cause of that outer exception.
	 */
	public EcmPublicKeyAdto getPublicKey() throws EcmsClientException {
		UsbTransferConfig config = this.logic.getSettings().getUsbTransferConfig();
		if (!config.enabled) {
			return null;
		}
		URI uri = UriBuilder.fromUri(getBaseUrl(config)).path("/api/ecm/public-keys/el").build();
		Request request = this.httpClient.newRequest(uri)
				.headers(this::headersUpdater)
				.method(HttpMethod.POST)
				.timeout(10, TimeUnit.SECONDS);
		try {
			ContentResponse response = request.send();
			// Only 200 to 299 is accepted; a 404, for example, is reported with its status and
			// body text.
			if (response.getStatus() < 200 || response.getStatus() > 299) {
				throw new EcmsClientException("EMCS returned unexpected status for public key fetch: " + response.getStatus() + " - " + response.getContentAsString());
			}
			String s = response.getContentAsString();
			return GSON.fromJson(s, EcmPublicKeyAdto.class);
		} catch (final Throwable t) {
			throw new EcmsClientException("Failure while fetching ECMS public key", t);
		}
	}

	/**
	 * The agency id is read on every request, so a change in settings applies to later requests
	 * without a new client.
	 */
	private void headersUpdater(HttpFields.Mutable headers) {
		headers.add("X-WG-Tenant-Id", logic.getSettings().getAgencyId().toString());
	}

	/**
	 * The internal URL is used when StringUtil.isNotEmpty accepts it; otherwise the ecmsUrl
	 * setting is used.
	 */
	private static String getBaseUrl(final UsbTransferConfig config) {
		if (StringUtil.isNotEmpty(config.ecmsInternalUrl)) {
			return config.ecmsInternalUrl;
		}
		return config.ecmsUrl;
	}

}
