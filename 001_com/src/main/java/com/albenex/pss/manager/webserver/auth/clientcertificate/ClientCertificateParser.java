/*
 * Pulls organisation, unit, serial number and common name from an X.509 client certificate's
 * subject into one record.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import java.security.cert.X509Certificate;

public interface ClientCertificateParser {

	public record CertificateFields(String organisation, String organisationUnit, String serialNumber,
			String commonName) {}

	CertificateFields parseFields(X509Certificate certificate);
}
