package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;

import java.util.Objects;
import java.util.Set;

/**
 * Configuration for the FIPS proxy. The traffic incoming to the real address
 * is redirected to a plain HTTP loopback address on an ephemeral port.
 */
public class ListenAddressWithProxyConfig {
	/**
	 * Port 0 asks the OS to pick a free port when the HTTP listener binds.
	 */
	private static final int EPHEMERAL_PORT = 0;

	public final String hostname;
	public final int port;
	public final VdsCertificate certificate;
	public final ListenAddressConfig listenAddress;

	private ListenAddressWithProxyConfig(ListenAddressConfig listenAddress, String hostname, int port, VdsCertificate certificate) {
		this.hostname = hostname;
		this.port = port;
		this.certificate = certificate;
		this.listenAddress = listenAddress;
	}

	/**
	 * Creates a configuration appropriate for use with the FIPS proxy.
	 *
	 * @param source The original listen address configuration
	 * @return A configuration listening on the source address, with a copy of
	 *         its certificate and a loopback HTTP address to forward to
	 */
	public static ListenAddressWithProxyConfig createWithProxyConfig(ListenAddressConfig source) {
		// The proxy gets its own VdsCertificate instance, so the HTTP address below can drop its
		// certificate without touching the source.
		VdsCertificate copiedCert = new VdsCertificate(
				source.certificate.getCertificate(),
				source.certificate.getPassphrase(),
				source.certificate.getAlias());
		return new ListenAddressWithProxyConfig(
				createHttpListenAddressWithEphemeralPort(source.id, source.functions),
				source.host,
				source.port,
				copiedCert);
	}

	private static ListenAddressConfig createHttpListenAddressWithEphemeralPort(String id, Set<WebServerConfig.AddressFunction> functions) {
		ListenAddressConfig httpAddress = ListenAddressConfig.create(id);
		// Plain HTTP on loopback only; TLS is terminated by the FIPS proxy on
		// source.host:source.port.
		httpAddress.host = "127.0.0.1";
		httpAddress.port = EPHEMERAL_PORT;
		httpAddress.useSsl = false;
		httpAddress.certificate = null;
		httpAddress.functions = functions;
		return httpAddress;
	}

	@Override
	public String toString() {
		return String.format("FIPS listening to %s:%s for address config id %s", hostname, port, listenAddress.id);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)return true;
		if (o == null || getClass() != o.getClass())return false;
		ListenAddressWithProxyConfig that = (ListenAddressWithProxyConfig) o;
		return port == that.port &&
				Objects.equals(hostname, that.hostname) &&
				Objects.equals(certificate, that.certificate) &&
				Objects.equals(listenAddress, that.listenAddress);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostname, port, certificate, listenAddress);
	}
}
