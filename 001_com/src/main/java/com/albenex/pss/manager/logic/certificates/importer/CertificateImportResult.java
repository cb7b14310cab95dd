package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.PrivateKey;
import java.util.List;

/**
 * Note: some fields may be null depending on what was imported.
 * @param certificates - imported certificates; after consolidation, existing database entries take the place of matching imported ones
 * @param deltaCertificates - imported certificates that matched existing database entries, carrying the changes to apply to them
 * @param privateKey - private key imported with the certificates
 * @param subjectName - main certificate subject name
 * @param importType - what kind of import happened
 */
public record CertificateImportResult(List<StoredCertificate> certificates, List<StoredCertificate> deltaCertificates, PrivateKey privateKey, String subjectName, ImportType importType) { }
