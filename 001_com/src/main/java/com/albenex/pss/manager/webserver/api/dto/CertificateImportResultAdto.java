package com.albenex.pss.manager.webserver.api.dto;

/**
 * Result of a certificate upload, with the certificate found where there is one.
 */
public class CertificateImportResultAdto {
	
	public CertificateUploadResult result;
	public VmCertificateAdto certificate;
	
	public static enum CertificateUploadResult {
		SUCCESS,						// imported the certificate successfully
		SUCCESS_NOT_IMPORTED,			// identified the new certificate but not imported
		FAIL,							// not a valid certificate
		NEEDS_PASSWORD,					// requires a password
		WRONG_PASSWORD					// wrong password
	}
	
}
