package com.albenex.pss.manager.webserver.auth.clientcertificate;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the chain that the client presented in the TLS handshake, which the servlet container
 * puts on the request (leaf first); an empty list when there is none.
 */
public class ClientCertificateProviderImpl implements ClientCertificateProvider {

	static final String CERTIFICATE_ATTRIBUTE = "jakarta.servlet.request.X509Certificate";

	@Override
	public List<X509Certificate> getCertificates(HttpServletRequest httpRequest) {
		Object certs = httpRequest.getAttribute(CERTIFICATE_ATTRIBUTE);
		// A missing attribute is null and fails the instanceof test, so a request without a client
		// certificate gets the empty list.
		if (certs instanceof X509Certificate[]) {
			return Arrays.asList((X509Certificate[]) certs);
		}
		return List.of();
	}
}
