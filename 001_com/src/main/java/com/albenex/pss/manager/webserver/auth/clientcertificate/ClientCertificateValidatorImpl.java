/*
 * Validates a client chain in two stages: first the validity period of the first certificate, then
 * the whole chain against trust roots from ClientTrustRootProvider, checked at the current time.
 * The public entry calls the protected single-certificate check first and runs the chain check
 * only when that passes. A subclass that overrides the single-certificate check therefore applies
 * its own rules before the chain is examined. Each failure becomes an unverified result with an
 * error code and a message.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

public class ClientCertificateValidatorImpl implements ClientCertificateValidator {

	// Fields

	private final ClientTrustRootProvider clientTrustRootProvider;

	// Constructors

	public ClientCertificateValidatorImpl(ClientTrustRootProvider clientTrustRootProvider) {
		this.clientTrustRootProvider = clientTrustRootProvider;
	}

	// Public methods

	@Override
	public ClientCertificateValidateResult validate(List<X509Certificate> certificates) {
		// An empty list yields null rather than a result, so callers must handle null.
		if (certificates.isEmpty()) {
			return null;
		}
		// The certificate at index zero is treated as the client's own certificate; the rest of
		// the list is used only by the chain check.
		X509Certificate certificate = certificates.get(0);
		ClientCertificateValidateResult result = validate(certificate);
		if (result.verified()) {
			result = validateChain(certificates);
		}
		return result;
	}

	// Protected methods

	protected ClientCertificateValidateResult validate(X509Certificate certificate) {
		try {
			// This throws when the current time lies outside the certificate's notBefore..notAfter
			// window, and each of the two cases maps to its own error code.
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			return createCertificateExpiredResult(e.getMessage());
		} catch (CertificateNotYetValidException e) {
			return createCertificateNotYetValidResult(e.getMessage());
		}
		return createSuccessResult(certificate);
	}

	protected ClientCertificateValidateResult validateChain(List<X509Certificate> certificateChain) {
		try {
			// The trust-root set is requested again on every chain check rather than kept in a
			// field.
			Set<TrustAnchor> trustRootsForChain = clientTrustRootProvider.getTrustRootsForChain();
			JwsUtil.verifyX509CertificateChain(certificateChain, trustRootsForChain, DateUtil.getNow());
		} catch (CertPathValidatorException e) {
			return createCertificateChainInvalidResult(e);
		} catch (GeneralSecurityException e) {
			return createCertificateChainInvalidResult();
		}
		return createSuccessResult(certificateChain.get(0));
	}

	// Result factory methods

	protected static ClientCertificateValidateResult createSuccessResult(X509Certificate certificate) {
		return new ClientCertificateValidateResult(true, certificate, null, null);
	}

	private static ClientCertificateValidateResult createCertificateNotYetValidResult(String error) {
		String message = String.format("Certificate is not yet valid: %s", error);
		return new ClientCertificateValidateResult(ClientCertificateValidateError.CERTIFICATE_NOT_YET_VALID, message);
	}

	private static ClientCertificateValidateResult createCertificateExpiredResult(String error) {
		String message = String.format("Certificate has expired: %s", error);
		return new ClientCertificateValidateResult(ClientCertificateValidateError.CERTIFICATE_EXPIRED, message);
	}

	private static ClientCertificateValidateResult createCertificateChainInvalidResult(
			CertPathValidatorException exception) {
		String message = "Failed to verify trust chain reason: " + exception.getReason() + " detail error message:"
				+ exception.getMessage();
		return new ClientCertificateValidateResult(ClientCertificateValidateError.CERTIFICATE_CHAIN_INVALID, message);
	}

	private static ClientCertificateValidateResult createCertificateChainInvalidResult() {
		return new ClientCertificateValidateResult(ClientCertificateValidateError.CERTIFICATE_CHAIN_INVALID,
				"Invalid certificate chain");
	}
}
