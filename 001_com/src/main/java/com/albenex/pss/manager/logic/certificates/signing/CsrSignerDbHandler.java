/*
 * Saves a newly signed certificate as a StoredCertificate of the configured type, linked to the
 * fixed issuer entity, in its own writable context and transaction. It returns a chain built from
 * the new entity.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.db.PssDatabaseProvider;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CsrSignerDbHandler {
    private final PssDatabaseProvider databaseProvider;
    private final StoredCertificateType type;
    /**
     * The same issuer entity is linked to every certificate this handler stores.
     */
    private final StoredCertificate issuer;

    public CsrSignerDbHandler(PssDatabaseProvider databaseProvider, StoredCertificateType type,
        StoredCertificate issuer) {
        this.databaseProvider = databaseProvider;
        this.type = type;
        this.issuer = issuer;
    }

    public StoredCertificateChain persistSignedCertificate(X509Certificate certificate)
        throws CertificateLogic.CertificateSigningException {
        try (PssHibernateThreadContext ctxt = databaseProvider.getContext()) {
            // No private key is stored, because only the issuer holds one.
            StoredCertificate storedCertificate = new StoredCertificate(type, null, certificate, null, issuer);
            // The chain is built before saving, so an encoding failure here stops the method
            // before save or commit.
            StoredCertificateChain certificateChain = StoredCertificateChain.from(storedCertificate);
            ctxt.db.certificates.save(storedCertificate);
            ctxt.commit();
            return certificateChain;
        } catch (CertificateEncodingException e) {
            throw new CertificateLogic.CertificateSigningException(
                "Failed to store encoded certificate after signing: " + e.getMessage(), e);
        }
    }
}
