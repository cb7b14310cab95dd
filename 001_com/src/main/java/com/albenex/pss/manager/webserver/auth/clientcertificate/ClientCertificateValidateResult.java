/*
 * Immutable outcome of a validation: a success holds the certificate, and a failure holds an error
 * code and an optional message.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import java.security.cert.X509Certificate;

public record ClientCertificateValidateResult(boolean verified, X509Certificate certificate,
		ClientCertificateValidateError error, String message) {

	public ClientCertificateValidateResult(X509Certificate certificate) {
		this(true, certificate, null, null);
	}

	/**
	 * The failure forms leave the certificate null, so only verified results expose it.
	 */
	public ClientCertificateValidateResult(ClientCertificateValidateError error) {
		this(false, null, error, null);
	}

	public ClientCertificateValidateResult(ClientCertificateValidateError error, String message) {
		this(false, null, error, message);
	}
}
