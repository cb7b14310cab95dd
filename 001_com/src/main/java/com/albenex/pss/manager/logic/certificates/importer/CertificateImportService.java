/*
 * Turns uploaded certificate bytes into a stored-certificate result and saves it. tryImport offers
 * the bytes to each importer from the factory in order and takes the first non-null result. It
 * then swaps in any matching database entries found by thumbprint. processAndPersist copies new
 * keys and types from the imported copies onto those entries and hands the list to a
 * CertificatePersister.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.CertificatePersister;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException.CertificateImportExceptionReason;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class CertificateImportService {

	private final CertificateImporterFactory certificateImporterFactory;
	private final PssHibernateThreadContext ctxt;

	public CertificateImportService(CertificateImporterFactory certificateImporterFactory, PssHibernateThreadContext ctxt) {
		this.certificateImporterFactory = certificateImporterFactory;
		this.ctxt = ctxt;
	}

	public CertificateImportResult tryImport(byte[] certificateBytes) throws CertificateImportException, GeneralSecurityException, ScrambleKeyMissingException {
		var result = attemptImport(certificateBytes);
		// Null means no importer recognised the format; exceptions thrown by an importer pass
		// straight through.
		if (result == null) {
			throw new CertificateImportException(CertificateImportExceptionReason.FILE_PARSE_FAIL, "Unrecognised certificate file type");
		}
		return consolidateDuplicates(result);
	}

	private CertificateImportResult attemptImport(byte[] certificateBytes) throws CertificateImportException, GeneralSecurityException, ScrambleKeyMissingException {
		List<CertificateImporter> importers = certificateImporterFactory.getImporters();
		for (CertificateImporter importer : importers) {
			var result = importer.tryImport(certificateBytes);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private CertificateImportResult consolidateDuplicates(CertificateImportResult result) throws CertificateImportException {
		var consolidatedList = new ArrayList<StoredCertificate>();
		var deltaCertificates = new ArrayList<StoredCertificate>();
		// Example: importing A and B, where B is already stored but withdrawn, gives certificates
		// [A, stored B] and deltas [imported B].
		for (int i = 0; i < result.certificates().size(); i++) {
			StoredCertificate certificate = result.certificates().get(i);
			var existing = ctxt.db.certificates.findByThumbprint(certificate.getThumbprint());
			if (existing != null) {
				// A live existing entry is a duplicate for a trust root import or when it already
				// holds a private key; otherwise the import may add a key or types to it.
				if (existing.getWithdrawnDate() == null && (result.importType() == ImportType.TRUST_ROOT || existing.getPrivateKey() != null)) {
					throw new CertificateImportException(CertificateImportExceptionReason.DUPLICATE, "This certificate has already been imported");
				}
				consolidatedList.add(existing);
				deltaCertificates.add(certificate);
			} else {
				consolidatedList.add(certificate);

			}
		}
		return new CertificateImportResult(consolidatedList, deltaCertificates, result.privateKey(), result.subjectName(), result.importType());
	}

	/**
	 * Expects a result from tryImport, so that certificates already holds the database entries
	 * that the deltas update.
	 */
	public void processAndPersist(CertificateImportResult result, BiConsumer<PssHibernateThreadContext, StoredCertificate> prepareDb) {
		updateExistingCertificatesWithChanges(result);
		CertificatePersister certificatePersister = new CertificatePersister(ctxt, prepareDb);
		certificatePersister.persistCertificates(result.certificates());
	}

	private static void updateExistingCertificatesWithChanges(CertificateImportResult result) {
		if (result.deltaCertificates() != null && !result.deltaCertificates().isEmpty()) {
			// Each delta is matched by thumbprint to its existing entry. Its key replaces the
			// stored one only when non-null, and its types are added to the existing set.
			result.deltaCertificates().forEach(deltaCert ->
				result.certificates().stream()
					.filter(cert -> cert.getThumbprint().equals(deltaCert.getThumbprint()))
					.findFirst()
					.ifPresent(cert -> {
						if (deltaCert.getPrivateKey() != null) {
							cert.setPrivateKey(deltaCert.getPrivateKey());
						}
						cert.getTypes().addAll(deltaCert.getTypes());
					})
			);
		}
	}

}
