package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.model.vds.VdsCertificate;

import java.util.Base64;

/**
 * Configuration of one of the individual instances of incoming port forwarding
 * of the FIPS proxy instance. It contains the interface/port to listen to, the
 * loopback address and port to send to, and the TLS certificate and
 * passphrase.
 */
public class FIPSTrafficInboundConfig {
	final String listenHost;
	final int listenPort;
	final String targetHost;
	final int targetPort;
	final VdsCertificate cert;

	private FIPSTrafficInboundConfig(String listenHost, int listenPort, String targetHost, int targetPort,
			VdsCertificate cert) {
		// A null listen host becomes the empty string, so toString and consumers never see null;
		// the target host is not defaulted.
		this.listenHost = (listenHost == null) ? "" : listenHost;
		this.listenPort = listenPort;
		this.targetHost = targetHost;
		this.targetPort = targetPort;
		this.cert = cert;
		// The check runs after the fields are assigned, but the exception means no instance with a
		// null certificate ever escapes.
		if (cert == null) {
			throw new IllegalStateException(
					"Should NEVER create an inbound traffic handling configuration without a certificate");
		}
	}

	/**
	 * @param addressConfig
	 *            The listen address configuration
	 * @param targetPort
	 *            Port to route the decrypted HTTPS (i.e., the HTTP) to.
	 * @return An instance with a certificate, listen and target addresses such
	 *         that the decrypted HTTPS (HTTP) traffic is sent to the web server.
	 */
	public static FIPSTrafficInboundConfig from(ListenAddressWithProxyConfig addressConfig,
			int targetPort) {
		// Decrypted traffic is always forwarded to the IPv4 loopback, so the plain HTTP side is
		// reachable only from this machine.
		return new FIPSTrafficInboundConfig(addressConfig.hostname, addressConfig.port, "127.0.0.1", targetPort, addressConfig.certificate);
	}

	/**
	 * Encodes the raw certificate bytes; cert is non-null by construction, so only a null byte
	 * array from it could fail here.
	 */
	public final String getBase64Cert() {
		return Base64.getEncoder().encodeToString(cert.getCertificate());
	}

	public final String getBase64CertPassword() {
		return Base64.getEncoder().encodeToString(cert.getPassphrase());
	}

	@Override
	public String toString() {
		return String.format("Inbound traffic configuration; proxying from https://%s:%s to http://%s:%s", listenHost,
				listenPort, targetHost, targetPort);
	}
}
