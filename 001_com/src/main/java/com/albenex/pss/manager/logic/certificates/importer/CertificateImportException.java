/*
 * Checked exception for a failed certificate import, carrying a reason code so callers can tell
 * causes apart without parsing the message.
 */
package com.albenex.pss.manager.logic.certificates.importer;

public class CertificateImportException extends Exception {

	private static final long serialVersionUID = 5021031768618892828L;

	public enum CertificateImportExceptionReason {
		FILE_PARSE_FAIL,
		DUPLICATE,
		EXPIRED,
		NOT_CA,
		NO_ROOT,
		UNTRUSTED_CHAIN,
		INVALID_CHAIN,
		NO_CERTIFICATES,
		NOT_ROOT,
		EXPIRES_SOON,
		UNSUPPORTED_KEY,
	}

	private final CertificateImportExceptionReason reason;

	/**
	 * The reason is required, while the cause may be null.
	 */
	public CertificateImportException(CertificateImportExceptionReason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	/**
	 * This form leaves the cause null.
	 */
	public CertificateImportException(CertificateImportExceptionReason reason, String message) {
		this(reason, message, null);
	}

	public CertificateImportExceptionReason getReason() { return reason; }

}
