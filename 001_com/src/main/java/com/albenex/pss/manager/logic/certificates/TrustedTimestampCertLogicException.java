/*
 * Checked exception for trusted-timestamp certificate import, carrying a cause and an optional
 * import reason; importCertificate passes the reason through, or null for other security errors.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;

public class TrustedTimestampCertLogicException extends Exception {


	private static final long serialVersionUID = 1L;
	private final CertificateImportException.CertificateImportExceptionReason reason;

	public TrustedTimestampCertLogicException(String message, Throwable cause, CertificateImportException.CertificateImportExceptionReason reason) {
		super(message, cause);
		this.reason = reason;
	}

	public CertificateImportException.CertificateImportExceptionReason getReason() {
		return reason;
	}
}
