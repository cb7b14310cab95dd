/*
 * A format-specific importer returns null when the bytes are not in its format, so the service can
 * try the next one.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;

import java.security.GeneralSecurityException;

public interface CertificateImporter {

	CertificateImportResult tryImport(byte[] certificateBytes) throws GeneralSecurityException, CertificateImportException, ScrambleKeyMissingException;

}
