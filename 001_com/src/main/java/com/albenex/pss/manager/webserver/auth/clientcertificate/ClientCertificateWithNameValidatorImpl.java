/*
 * Extends the basic check so that a certificate is accepted only if it names a known client. After
 * the validity period passes, the subject's organisation selects a client type, the serial number
 * attribute identifies the client, and a locator confirms that the client exists. Because the base
 * class calls this override before the chain check, these lookups run before trust is verified.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import java.security.cert.X509Certificate;

public class ClientCertificateWithNameValidatorImpl extends ClientCertificateValidatorImpl {


	// Fields

	private final ClientCertificateParser certificateParser;
	private final ClientLocatorFactory clientLocatorFactory;

	public ClientCertificateWithNameValidatorImpl(ClientCertificateParser certificateParser,
		ClientLocatorFactory clientLocatorFactory,
		ClientTrustRootProvider clientTrustRootProvider) {
		super(clientTrustRootProvider);
		this.certificateParser = certificateParser;
		this.clientLocatorFactory = clientLocatorFactory;
	}

	// Protected methods

	@Override
	protected ClientCertificateValidateResult validate(X509Certificate certificate) {
		ClientCertificateValidateResult result = super.validate(certificate);
		// Stops at the first failed step; validity errors keep their own error code.
		if (!result.verified()) {
			return result;
		}
		ClientCertificateParser.CertificateFields fields = certificateParser.parseFields(certificate);
		String clientType = fields.organisation();
		ClientLocator clientLocator = clientLocatorFactory.create(clientType);
		// An unknown or missing organisation gets no locator from the factory.
		if (clientLocator == null) {
			return createInvalidClientTypeResult(clientType);
		}
		String clientSerialNumber = fields.serialNumber();
		if (clientSerialNumber == null) {
		  return createUndefinedSerialNumberResult(clientType);
		}
		// For example, organisation "site" with serial X succeeds only if some site has a base
		// station whose UUID is X.
		if (!clientLocator.clientExists(clientSerialNumber)) {
			return createClientNotExistsResult(clientType, clientSerialNumber);
		}
		return createSuccessResult(certificate);
	}

	// Private methods

	private static ClientCertificateValidateResult createInvalidClientTypeResult(String clientType) {
		String message = String.format("Invalid client type '%s'", clientType);
		// These identity failures are unverified and carry a message but no error code.
		return new ClientCertificateValidateResult(null, message);
	}

	private static ClientCertificateValidateResult createUndefinedSerialNumberResult(String clientType) {
		String message = String.format("No serial number specified by certificate for client '%s'", clientType);
		return new ClientCertificateValidateResult(null, message);
	}

	private static ClientCertificateValidateResult createClientNotExistsResult(String clientType,
			String clientSerialNumber) {
		String message = String.format("No client '%s' identified by '%s' exists", clientType, clientSerialNumber);
		return new ClientCertificateValidateResult(null, message);
	}
}
