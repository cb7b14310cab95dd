/*
 * Holds the settings for one import and builds the importers that the service tries in turn:
 * single-certificate first, then PKCS#12. Only the PKCS#12 importer also gets the key encryptor,
 * password and database context.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.util.List;

public class CertificateImporterFactory {

	private final CertificateVerifier certificateVerifier;
	private final StoredCertificateType certificateType;
	private final KeyEncryptor keyEncryptor;
	private final String password;
	private final PssHibernateThreadContext ctxt;

	public CertificateImporterFactory(CertificateVerifier certificateVerifier, StoredCertificateType certificateType, KeyEncryptor keyEncryptor, String password, PssHibernateThreadContext ctxt) {
		this.certificateVerifier = certificateVerifier;
		this.certificateType = certificateType;
		this.keyEncryptor = keyEncryptor;
		this.password = password;
		this.ctxt = ctxt;
	}

	/**
	 * New instances are made on each call, and list order decides which importer claims bytes that
	 * both could read.
	 */
	public List<CertificateImporter> getImporters() {
		return List.of(
				new SingleCertificateImporter(certificateVerifier, certificateType),
				new Pkcs12CertificateImporter(certificateVerifier, certificateType, keyEncryptor, password, ctxt));
	}

}
