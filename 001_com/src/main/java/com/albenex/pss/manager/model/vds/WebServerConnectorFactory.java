/*
 * Builds the Jetty ServerConnectors the web server listens on: a plain HTTP connector on the
 * device-agent tunnel host, and connectors driven by a ListenAddressConfig that may wrap HTTP in
 * TLS. For TLS it builds an SslContextFactory from the address's certificate and chooses protocols
 * and cipher suites from init settings or the address's protocol policy. For client-certificate
 * addresses it also builds a truststore from enabled realms, with optional CRL checking. Every
 * connector then goes through configureVisibleServerDetails, which sets header sizes, the host
 * header and request customizers on each HTTP factory, while MyServerConnector applies socket
 * settings from InitSettings.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig.AddressFunction;
import com.albenex.pss.manager.model.vds.certificate.forwarding.Base64CertificateParser;
import com.albenex.pss.manager.model.vds.certificate.forwarding.CertificateForwardingRequestCustomizer;
import com.albenex.pss.manager.model.vds.certificate.forwarding.CertificateParser;
import com.albenex.pss.manager.model.vds.certificate.forwarding.PemCertificateParser;
import com.albenex.pss.manager.model.vds.customizer.AttachAddressPurposeCustomizer;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.ssl.SslContextUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.pkix.jcajce.X509RevocationChecker;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebServerConnectorFactory {
	private static final Log LOG = Log.makeLog();

	/**
	 * 90 seconds, set on every connector after it is constructed.
	 */
	private static final int IDLE_TIMEOUT_MS = 90 * 1000;

	private static final String TLS_1_3_PROTOCOL = "TLSv1.3";

	/**
	 * Used only under TLS_1_3_ONLY when init settings list no ciphers of their own.
	 */
	private static final List<String> TLS_1_3_CIPHERS = List.of("TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256", "TLS_CHACHA20_POLY1305_SHA256");

	private final Logic logic;
	private final Server webServer;
	private final InitSettings initSettings;

	public WebServerConnectorFactory(Logic logic, Server webServer) {
		this.logic = logic;
		this.webServer = webServer;
		this.initSettings = logic.getInitSettings();
	}

	/**
	 * Serves plain HTTP on the tunnel host with the device, web and private functions, no secure
	 * marking and no certificate forwarding. The connector's own host and port feed its host
	 * header.
	 */
	public ServerConnector createPrivateEndpointConnector() {
		int maxAcceptors = initSettings.getVdsMaxAcceptors();
		int maxSelectors = initSettings.getVdsMaxSelectors();

		ServerConnector connector = new MyServerConnector(webServer, maxAcceptors, maxSelectors, new ConnectionFactory[]{new HttpConnectionFactory()});
		connector.setHost(initSettings.getDevagentTunnelHost());
		connector.setIdleTimeout(IDLE_TIMEOUT_MS);
		configureVisibleServerDetails(connector, connector.getHost(), connector.getPort(), Set.of(AddressFunction.DEVICE, AddressFunction.WEB, AddressFunction.PRIVATE), false, false);

		return connector;
	}

	public ServerConnector createConnector(ListenAddressConfig listenAddressConfig,
	                                       PublicAddressConfig publicAddressConfig,
	                                       RealmsSettings realmsSettings,
	                                       boolean markSecure) throws IOException, GeneralSecurityException {
		// The host header comes first from init settings, else from the grid's calculated headers,
		// else from the public address config. For example, with no configured address and no grid
		// headers, a public address of h:443 gives host h and port 443. The configured port counts
		// only when a configured address is set.
		String hostHeaderAddress = initSettings.getHostHeaderAddress();
		int hostHeaderPort = initSettings.getHostHeaderPort();
		if (hostHeaderAddress == null) {
			GridLogic.HostHeaders gridHostHeaders = logic.gridLogic().calculateHostHeaders();
			if (gridHostHeaders != null) {
				hostHeaderAddress = gridHostHeaders.address;
				hostHeaderPort = gridHostHeaders.port;
			} else {
				ServerAddress publicServerAddress = publicAddressConfig.parse();
				hostHeaderAddress = publicServerAddress.host;
				hostHeaderPort = publicServerAddress.port;
			}
		}
		int maxAcceptors = initSettings.getVdsMaxAcceptors();
		int maxSelectors = initSettings.getVdsMaxSelectors();
		ConnectionFactory[] connectionFactories;
		if (listenAddressConfig.useSsl) {
			HttpConfiguration httpsConfig = new HttpConfiguration();
			SecureRequestCustomizer secureRequestCustomizer = new SecureRequestCustomizer();
			// Whether the SNI host must match comes from the same setting later used for
			// setSniRequired.
			secureRequestCustomizer.setSniHostCheck(initSettings.getWebServerSniCheckRequired());
			httpsConfig.addCustomizer(secureRequestCustomizer);
			HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpsConfig);
			SslContextFactory.Server sslContextFactory = createSSLContextFactory(listenAddressConfig, realmsSettings);
			// Puts an SSL factory in front of the HTTP one. If createSSLContextFactory returned
			// null, Jetty's getFactories returns the HTTP factory alone and the connector serves
			// plain HTTP.
			connectionFactories = AbstractConnectionFactory.getFactories(sslContextFactory, httpConnectionFactory);
		} else {
			connectionFactories = new ConnectionFactory[]{new HttpConnectionFactory()};
		}

		ServerConnector connector = new MyServerConnector(webServer, maxAcceptors, maxSelectors, connectionFactories);
		// An empty host becomes null, and Jetty then binds to all interfaces.
		connector.setHost(StringUtil.defaultIfEmpty(listenAddressConfig.host, null));
		connector.setPort(listenAddressConfig.port);
		connector.setIdleTimeout(IDLE_TIMEOUT_MS);
		connector.setName(listenAddressConfig.id);
		configureVisibleServerDetails(connector, hostHeaderAddress, hostHeaderPort, listenAddressConfig.functions, markSecure,
				listenAddressConfig.useCertificateForwarding);
		return connector;
	}

	/**
	 * Returns null when no realm is both enabled and of CLIENT_CERT_AUTH type; the caller then
	 * leaves client authentication off.
	 */
	private KeyStore createTrustStore(RealmsSettings realmsSettings) throws IOException, GeneralSecurityException {
		List<RealmSettings> clientAuthRealms = realmsSettings.realmsSettings.stream()
				.filter(realm -> realm.authType==RealmSettings.RealmAuthType.CLIENT_CERT_AUTH && realm.enabled)
				.toList();
		if(clientAuthRealms.isEmpty()) return null;
		// load(null) creates an empty keystore; entries cannot be set before it is called.
		KeyStore ks = KeyStore.getInstance("jks");
		ks.load(null);

		for (RealmSettings rs: clientAuthRealms) {
			// number each CA certificate of a realm so that aliases stay unique in the truststore
			int i = 1;
			for (X509Certificate ca : rs.parseCaCertificates()) {
				// The alias joins the subject DN, the realm identifier and the index, e.g.
				// "CN=Root,O=Org-realmA-2" for realmA's second CA. setCertificateEntry replaces
				// any entry already stored under the same alias.
				String mapKey = ca.getSubjectX500Principal().getName() + "-" + rs.identifier + "-" + i;
				ks.setCertificateEntry(mapKey, ca);
				i++;
			}
		}
		return ks;
	}

	private TrustManagerFactory createTrustManagerForCrl(KeyStore trustStore)
			throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException {
		// Every trusted certificate entry becomes a trust anchor, and the empty selector puts no
		// constraint on the client certificate.
		var pbParams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
		// Checks revocation of the client certificate only, not of intermediate CAs. Whether a
		// failed CRL check is tolerated, and for how long, comes from init settings.
		var rcBc = new X509RevocationChecker.Builder(trustStore)
				.setCheckEndEntityOnly(true)
				.setSoftFail(initSettings.isCrlSoftFailEnabled(), initSettings.getMaxTimeBetweenFailures())
				.build();

		pbParams.addCertPathChecker(rcBc);
		// Turns off the JDK's built-in revocation checking, so only the checker added above
		// consults CRLs.
		pbParams.setRevocationEnabled(false);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(new CertPathTrustManagerParameters(pbParams));
		return tmf;
	}

	/**
	 * Builds the SSLContext here and hands it to Jetty, so the CRL-aware trust manager is the one
	 * in use. The key manager uses the same keystore and passphrase, and a null passphrase is
	 * passed on as null.
	 */
	private void configureSslContextForCrl(SslContextFactory sslContextFactory,
			KeyStore keyStore, String passphrase, KeyStore trustStore)
					throws NoSuchAlgorithmException, KeyManagementException,
						UnrecoverableKeyException, KeyStoreException, InvalidAlgorithmParameterException {
		var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, passphrase==null ? null : passphrase.toCharArray());

		var tmf = createTrustManagerForCrl(trustStore);

		// The factory's protocol setting names the SSLContext algorithm.
		var context = SSLContext.getInstance(sslContextFactory.getProtocol());
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
		sslContextFactory.setSslContext(context);
	}

	/**
	 * A configured protocol list wins over the policy. With no configured list, TLS_1_3_ONLY gives
	 * just TLSv1.3, and any other policy gives an empty list, which leaves Jetty's defaults in
	 * place.
	 */
	private List<String> computeRequestedProtocols(SecureProtocolPolicy secureProtocolPolicy) {
		List<String> requestedProtocols = logic.getInitSettings().getWebserverSSLProtocols();
		if (requestedProtocols != null) {
			return requestedProtocols;
		} else if (secureProtocolPolicy == SecureProtocolPolicy.TLS_1_3_ONLY) {
			return List.of(TLS_1_3_PROTOCOL);
		}
		return Collections.emptyList();
	}

	/**
	 * Uses the same precedence as computeRequestedProtocols, with TLS_1_3_CIPHERS for
	 * TLS_1_3_ONLY.
	 */
	private List<String> computeRequestedCiphers(SecureProtocolPolicy secureProtocolPolicy) {
		List<String> requestedCiphers = logic.getInitSettings().getWebserverSSLCiphers();
		if (requestedCiphers != null) {
			return requestedCiphers;
		} else if (secureProtocolPolicy == SecureProtocolPolicy.TLS_1_3_ONLY) {
			return TLS_1_3_CIPHERS;
		}
		return Collections.emptyList();
	}

	private SslContextFactory.Server createSSLContextFactory(ListenAddressConfig listenAddressConfig, RealmsSettings realmsSettings) throws IOException, GeneralSecurityException {
		VdsCertificate vdsCertificate = listenAddressConfig.certificate;
		// With no certificate, only a warning is logged and the caller gets null.
		if (vdsCertificate == null || vdsCertificate.isEmpty()) {
			LOG.warn("SSL cannot be enabled on %s:%s. There is no certificate available.", listenAddressConfig.host, listenAddressConfig.port);
			return null;
		}
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		// The same keystore is reused later for the CRL context and the trust-all context.
		KeyStore keyStore = VdsKeyStore.createKeyStore(vdsCertificate.getCertificate(), vdsCertificate.getPassphrase());
		sslContextFactory.setKeyStore(keyStore);
		sslContextFactory.setCertAlias(vdsCertificate.getAlias());
		sslContextFactory.setSniRequired(initSettings.getWebServerSniCheckRequired());

		// A blank passphrase trims to null, so no passwords are set. The later contexts receive
		// this trimmed value, not the raw one.
		String passphrase = StringUtil.trimToNull(new String(vdsCertificate.getPassphrase()));
		if (passphrase != null) {
			sslContextFactory.setKeyStorePassword(passphrase);
			sslContextFactory.setKeyManagerPassword(passphrase);
		}

		SSLUtil.SslInfo info = SSLUtil.getSslInfo();

		List<String> requestedProtocols = computeRequestedProtocols(listenAddressConfig.secureProtocolPolicy);
		if (!requestedProtocols.isEmpty()) {
			// Only requested protocols the JVM offers are included, and the default exclude list
			// is cleared so it cannot remove them. For example, TLS_1_3_ONLY with no configured
			// list includes TLSv1.3 if the JVM has it.
			sslContextFactory.setIncludeProtocols(reconcile(requestedProtocols, Arrays.asList(info.availableProtocols), "protocol"));
			sslContextFactory.setExcludeProtocols();
		}
		// Configured exclusions are added after either branch, and Jetty drops excluded entries
		// even when they are also included.
		sslContextFactory.addExcludeProtocols(logic.getInitSettings().getWebserverExcludedSSLProtocols().toArray(new String[0]));

		List<String> requestedCiphers = computeRequestedCiphers(listenAddressConfig.secureProtocolPolicy);
		if (!requestedCiphers.isEmpty()) {
			sslContextFactory.setIncludeCipherSuites(reconcile(requestedCiphers, Arrays.asList(info.availableCiphers), "cipher"));
			sslContextFactory.setExcludeCipherSuites();
		} else if (logic.getInitSettings().getWebserverEnableLegacyCiphers()) {
			sslContextFactory.setExcludeCipherSuites();
			sslContextFactory.setIncludeCipherSuites(info.availableCiphers);
		}
		sslContextFactory.addExcludeCipherSuites(logic.getInitSettings().getWebserverExcludedSSLCiphers().toArray(new String[0]));

		// Client authentication is required only for addresses with the CLIENT_CERT_AUTH function
		// and at least one enabled client-certificate realm.
		if (listenAddressConfig.functions.contains(AddressFunction.CLIENT_CERT_AUTH)) {
			KeyStore trustStore = createTrustStore(realmsSettings);
			if (trustStore != null) {
				sslContextFactory.setTrustStore(trustStore);
				sslContextFactory.setNeedClientAuth(true);

				if (listenAddressConfig.crlCheck) {
					// Replaces Jetty's own context building with a context whose trust manager
					// checks CRLs.
					configureSslContextForCrl(sslContextFactory, keyStore, passphrase, trustStore);
				}
			}
		}
		// This block runs last. For a device-only address with client certificates enabled, its
		// trust-all context replaces any CRL context set above, and client certificates are
		// requested but not required.
		if (!listenAddressConfig.functions.contains(AddressFunction.WEB) && listenAddressConfig.functions.contains(AddressFunction.DEVICE) && initSettings.getEnableClientCertificates()) {
			// allow DEVAGENTs to connect to server.
			sslContextFactory.setTrustAll(true);
			sslContextFactory.setWantClientAuth(true);
			SSLContext sslContext = SslContextUtils.getServerTrustAllSslContext(keyStore, passphrase);
			sslContextFactory.setSslContext(sslContext);
		}
		return sslContextFactory;
	}

	/**
	 * Keeps the requested order and drops entries missing from supported, logging each one. For
	 * example, requested [TLSv1.3, TLSv1.1] with only TLSv1.3 supported gives [TLSv1.3] and one
	 * warning.
	 */
	private String[] reconcile(List<String> requested, List<String> supported, String context) {
		return requested.stream().filter(r -> isSupported(r, supported, context)).toArray(String[]::new);
	}

	private boolean isSupported(String requested, List<String> supported, String context) {
		if (supported.contains(requested)) {
			return true;
		}
		LOG.warn("Requested " + context + " not supported (" + requested + ")");
		return false;
	}
	/**
	 * Configures only HttpConnectionFactory instances; an SSL factory is skipped. Customizers run
	 * in the order added: for TLS connectors the SecureRequestCustomizer already present, then
	 * HostHeaderCustomizer, then secure marking, certificate forwarding and the address-purpose
	 * customizer.
	 */
	private void configureVisibleServerDetails(ServerConnector connector, String hostName, int hostPort, Set<AddressFunction> functions, boolean markSecure, boolean useCertificateForwarding) {
		List<HttpConfiguration.Customizer> customizers = new ArrayList<>();

		if (markSecure) {
			customizers.add(new MarkRequestAsSecureCustomizer());
		}

		if(useCertificateForwarding) {
			customizers.add(this.buildCertificateForwardingRequestCustomizer());
		}
		customizers.add(new AttachAddressPurposeCustomizer(functions));

		for (ConnectionFactory x : connector.getConnectionFactories()) {
			if (x instanceof HttpConnectionFactory) {
				HttpConnectionFactory httpConnectionFactory = (HttpConnectionFactory) x;
				HttpConfiguration config = httpConnectionFactory.getHttpConfiguration();
				// Request and response header limits share one setting.
				config.setRequestHeaderSize(initSettings.getHttpHeaderSize());
				config.setResponseHeaderSize(initSettings.getHttpHeaderSize());
				config.addCustomizer(new HostHeaderCustomizer(hostName, hostPort));
				customizers.forEach(config::addCustomizer);
				// Leaves the Jetty version out of the Server response header.
				config.setSendServerVersion(false);
			}
		}
	}

	/**
	 * The forwarded header's name comes from init settings, and the PEM parser and the
	 * comma-configured Base64 parser are passed in that order.
	 */
	private CertificateForwardingRequestCustomizer buildCertificateForwardingRequestCustomizer() {
		List<CertificateParser> parsers = List.of(new PemCertificateParser(), new Base64CertificateParser(","));
		return new CertificateForwardingRequestCustomizer(logic.getInitSettings().getClientCertificateForwardingHeader(), parsers);
	}


	/**
	 * Passing null for the executor, scheduler and buffer pool lets Jetty fall back to its
	 * defaults. Each socket setting from init settings is applied only when it is above zero.
	 */
	private class MyServerConnector extends ServerConnector {
		public MyServerConnector(Server server, int acceptors, int selectors, ConnectionFactory[] connectionFactories) {
			super(server, null, null, null, acceptors, selectors, connectionFactories);
			if (initSettings.getWebserverSocketIdleTimeout() > 0) {
				setIdleTimeout(initSettings.getWebserverSocketIdleTimeout());
			}
			if (initSettings.getWebserverSendBufferSize() > 0) {
				setAcceptedSendBufferSize(initSettings.getWebserverSendBufferSize());
			}
			if (initSettings.getWebserverReceiveBufferSize() > 0) {
				setAcceptedReceiveBufferSize(initSettings.getWebserverReceiveBufferSize());
			}
		}
	}
}
