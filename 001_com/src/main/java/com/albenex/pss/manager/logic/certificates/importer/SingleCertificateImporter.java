/*
 * Imports one X.509 certificate as a trust root. tryImport decodes the bytes, verifies the
 * certificate as TRUST_ROOT and wraps it in a single StoredCertificate with no key and no issuer.
 * A null result means the bytes did not decode as a certificate.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class SingleCertificateImporter implements CertificateImporter {
    private final CertificateVerifier verifier;
    private final StoredCertificateType type;

    public SingleCertificateImporter(CertificateVerifier verifier, StoredCertificateType type) {
        this.verifier = verifier;
        this.type = type;
    }

    @Override
    public CertificateImportResult tryImport(byte[] certificateBytes) throws CertificateImportException,
        CertificateEncodingException {
        X509Certificate certificate = parse(certificateBytes);
        if (certificate == null) {
            return null;
        }

        verifier.verifyCertificate(certificate, ImportType.TRUST_ROOT);

        return new CertificateImportResult(List.of(new StoredCertificate(type, null, certificate, null, null)), null,
            null, certificate.getSubjectX500Principal().getName(), ImportType.TRUST_ROOT);
    }

    /**
     * Any GeneralSecurityException from decoding becomes null, so unreadable input never throws
     * here, and a caller can treat null as "not this format".
     */
    private X509Certificate parse(byte[] certificateBytes) {
        try {
            return CertificateUtil.decodeCert(certificateBytes);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
