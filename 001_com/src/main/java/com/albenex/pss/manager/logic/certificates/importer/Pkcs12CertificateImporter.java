/*
 * Turns PKCS#12 bytes, opened with the configured password, into StoredCertificate entities for an
 * ACTIVE_CA import. tryImport first parses, then runs the verifier on the leaf, the private key
 * and the whole chain, and only then encrypts the key and builds entities. The leaf entity holds
 * the encrypted key, and each later chain entry becomes the issuer of the one before it. A
 * certificate already stored with the same thumbprint, found through the shared context, is linked
 * in place of the new entity. A null result means the bytes were not a PKCS#12 this importer could
 * read, while a readable but faulty one throws.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.CertificateChainWithKey;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class Pkcs12CertificateImporter implements CertificateImporter {
    private final KeyEncryptor keyEncryptor;
    private final CertificateVerifier verifier;
    private final StoredCertificateType storedCertificateType;
    private final String password;
    private final PssHibernateThreadContext ctxt;

    public Pkcs12CertificateImporter(CertificateVerifier verifier, StoredCertificateType storedCertificateType,
        KeyEncryptor keyEncryptor, String password, PssHibernateThreadContext ctxt) {
        this.keyEncryptor = keyEncryptor;
        this.verifier = verifier;
        this.storedCertificateType = storedCertificateType;
        this.password = password;
        this.ctxt = ctxt;
    }

    @Override
    public CertificateImportResult tryImport(byte[] certificateBytes) throws GeneralSecurityException,
        CertificateImportException, ScrambleKeyMissingException {

        CertificateChainWithKey pkcs12 = parse(certificateBytes, password);
        if (pkcs12 == null) {
            // not a PKCS12 or not parseable by this attempt
            return null;
        }

        // A PKCS#12 that opens but holds no certificates is an error, not a "not mine" null.
        if (pkcs12.certificates == null || pkcs12.certificates.isEmpty()) {
            throw new CertificateImportException(
                CertificateImportException.CertificateImportExceptionReason.NO_CERTIFICATES,
                "No certificates were found in the imported p12");
        }
        // The first entry of the decoded chain is treated as the leaf, and it is the only one that
        // gets the private key.
        X509Certificate leaf = pkcs12.certificates.get(0);

        // All three checks run before the key is encrypted or any entity is created, so a failing
        // check leaves nothing built.
        verifier.verifyCertificate(leaf, ImportType.ACTIVE_CA);
        verifier.verifyPrivateKey(pkcs12.privateKey);
        verifier.fixupAndVerifyChain(pkcs12.certificates);
        StoredPrivateKey privateKey = makeStoredPrivateKey(pkcs12.privateKey);

        ArrayList<StoredCertificate> certificates = new ArrayList<>();
        certificates.add(new StoredCertificate(storedCertificateType, null, leaf, privateKey, null));
        // lastCertificate is the entity whose issuer is set on the next pass, so the loop links
        // each certificate to the one after it in the chain.
        StoredCertificate lastCertificate = certificates.get(0);
        for (int i = 1; i < pkcs12.certificates.size(); i++) {
            String thumbprint = CertificateUtil.createThumbprint(pkcs12.certificates.get(i).getEncoded());
            // The lookup uses the DER encoding's thumbprint, so the same certificate imported
            // before is matched however it arrived.
            StoredCertificate existingCert = ctxt.db.certificates.findByThumbprint(thumbprint);
            StoredCertificate chainCertificate = new StoredCertificate(storedCertificateType, null,
                pkcs12.certificates.get(i), null, null);

            // Example with chain [leaf, intermediate, root] where only the intermediate is stored:
            // the leaf's issuer becomes the stored intermediate, then setIssuer is called on that
            // stored entity to point at the new root entity.
            if (existingCert == null) {
                lastCertificate.setIssuer(chainCertificate);
                lastCertificate = chainCertificate;
            } else {
                lastCertificate.setIssuer(existingCert);
                lastCertificate = existingCert;
            }

            // The new entity is added even when an existing one was linked instead, so the list
            // always has one entry per chain certificate.
            certificates.add(chainCertificate);
        }

        // The unencrypted private key is returned alongside the entities, with the leaf's subject
        // name as the display name.
        return new CertificateImportResult(certificates, null, pkcs12.privateKey,
            leaf.getSubjectX500Principal().getName(), ImportType.ACTIVE_CA);
    }

    private CertificateChainWithKey parse(byte[] certificateBytes, String password) throws GeneralSecurityException {
        try {
            return CertificateUtil.decodeP12(certificateBytes, password.toCharArray());
        } catch (CertificateUtil.DecodeP12Exception p12e) {
            // Input that is not a PKCS#12 at all becomes null. A genuine PKCS#12 that fails to
            // decode, for example because of a wrong password, is rethrown.
            if (!p12e.isValidP12()) {
                return null;
            }

            throw p12e;
        }
    }

    /**
     * Encryption errors are wrapped in GeneralSecurityException, while ScrambleKeyMissingException
     * passes through unchanged.
     */
    private StoredPrivateKey makeStoredPrivateKey(PrivateKey privateKey) throws GeneralSecurityException,
        ScrambleKeyMissingException {
        try {
            return new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, privateKey);
        } catch (EncryptionKeyException | EncryptionFailureException e) {
            throw new GeneralSecurityException("Error during encryption of the private key", e);
        }
    }
}
