/*
 * Manages the trust anchors of a single StoredCertificateType, where one stored certificate row
 * can carry several types and adding or removing an anchor adds or removes this manager's type.
 * Lookups open a read-only context, and every write opens its own context and commits it. Every
 * write path audits the certificate and runs onChange. updateCert and saveCert also register
 * fireConfigChange to run only after commit. The server-only path reads a keystore chain, finds
 * its root, completing the chain from the default trust store when needed, and imports it through
 * importTrustAnchor under the system audit session.
 */
package com.albenex.pss.manager.logic.certificates.trustanchor;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.certificates.CaMetadataImporter;
import com.albenex.pss.manager.logic.certificates.CaMetadataImporterFactory;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.vds.VdsKeyStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TrustAnchorsManagerImpl implements TrustAnchorsManager {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final CaMetadataImporterFactory caMetadataImporterFactory;
    /**
     * The type this manager adds, removes and filters by. Every query and every new
     * StoredCertificate uses it.
     */
    private final StoredCertificateType storedCertificateType;
    /**
     * Runs after each successful change, after the write has committed. Duplicate rejections and
     * not-found errors skip it.
     */
    private final Runnable onChange;

    public TrustAnchorsManagerImpl(Logic logic, PssServerListenerSet listeners, CaMetadataImporterFactory caMetadataImporterFactory, StoredCertificateType storedCertificateType, Runnable onChange) {
        this.logic = logic;
        this.listeners = listeners;
        this.caMetadataImporterFactory = caMetadataImporterFactory;
        this.storedCertificateType = storedCertificateType;
        this.onChange = onChange;
    }

    @Override
    public StoredCertificate importTrustAnchor(byte[] certBytes, AuditSession auditSession) throws GeneralSecurityException, CertificateImportException {
        try {
            X509Certificate certificate = CertificateUtil.decodeCert(certBytes);
            StoredCertificate existingCert = getCertificateByThumbprint(certificate.getEncoded());
            if (existingCert != null) {
                if (existingCert.isType(storedCertificateType)) {
                    return handleDuplicateCertificate(existingCert, auditSession);
                }
                existingCert.addType(storedCertificateType);
                updateCert(existingCert);
                auditLog(certificate, TrustAnchorsManager.getAuditTemplateForType(storedCertificateType, AuditOperation.IMPORT), auditSession);
                onChange.run();
                return existingCert;
            } else {
                StoredCertificate storedCertificate = new StoredCertificate(storedCertificateType, null, certificate, null, null);
                saveCert(storedCertificate);
                auditLog(certificate, TrustAnchorsManager.getAuditTemplateForType(storedCertificateType, AuditOperation.IMPORT), auditSession);
                onChange.run();
                return storedCertificate;
            }
        } catch (Exception e) {
            LOG.error(e, "Exception while importing server trust anchor ");
            throw e;
        }
    }

    @Override
    public boolean removeTrustAnchor(long certificateId, AuditSession auditSession)
            throws CertificateNotFoundException, GeneralSecurityException {
        StoredCertificate sc = getCertificateById(certificateId);
        if (sc != null && sc.isType(storedCertificateType)) {
            sc.removeType(storedCertificateType);
            updateCert(sc);
            auditLog(CertificateUtil.decodeCert(sc.getCertificate()), TrustAnchorsManager.getAuditTemplateForType(storedCertificateType, AuditOperation.DELETE), auditSession);
            onChange.run();
            return true;
        } else {
            throw new CertificateNotFoundException("Certificate with ID " + certificateId + " not found or is not a server trust root.");
        }
    }

    @Override
    public StoredCertificate getTrustAnchor(long certificateId) throws CertificateNotFoundException {
        StoredCertificate sc = getCertificateById(certificateId);
        if (sc != null && sc.isType(storedCertificateType)
                && sc.getWithdrawnDate() == null) {
            return sc;
        } else {
            throw new CertificateNotFoundException("Certificate with ID " + certificateId + " not found or is not a server trust root.");
        }
    }

    @Override
    public List<StoredCertificate> getAllTrustAnchors() {
        try (PssHibernateThreadContext context = logic.getReadOnlyContext()) {
            return context.db.certificates.findAllRoot(storedCertificateType, false);
        } catch (Exception e) {
            LOG.error(e, "Exception while retrieving all server trust anchors");
            throw e;
        }
    }

    /**
     * The config-change event is queued with onCommit, so listeners hear of it only once the
     * update is durable. A rollback on close without commit fires nothing.
     */
    private void updateCert(StoredCertificate cert) {
        try (PssHibernateThreadContext writeContext = logic.getContext()) {
            writeContext.db.certificates.update(cert);
            writeContext.onCommit(() -> fireConfigChange());
            writeContext.commit();
        }
    }

    private void saveCert(StoredCertificate cert) {
        try (PssHibernateThreadContext writeContext = logic.getContext()) {
            writeContext.db.certificates.save(cert);
            writeContext.onCommit(() -> fireConfigChange());
            writeContext.commit();
        }
    }

    @Override
    public StoredCertificate uploadTrustAnchor(byte[] certBytes) throws GeneralSecurityException, CertificateImportException {
        X509Certificate certificate = CertificateUtil.decodeCert(certBytes);
        StoredCertificate existingCert = getCertificateByThumbprint(certificate.getEncoded());
        if (existingCert != null
                && existingCert.isType(storedCertificateType) && existingCert.getWithdrawnDate() == null) {
            throw new CertificateImportException(CertificateImportException.CertificateImportExceptionReason.DUPLICATE, "Certificate already exists in the database.");
        }
        return new StoredCertificate(storedCertificateType, null, certificate, null, null);
    }

    @Override
    public void processUpdatedServerCertificate(String alias, byte[] certificateBytes, byte[] passphrase) {

        if (storedCertificateType != StoredCertificateType.SERVER_TRUST_ROOT) {
            throw new IllegalStateException("processUpdatedServerCertificate only supported on server trust anchor manager");
        }

        if (!logic.getInitSettings().isAutoImportServerTrustAnchors()) {
            return;
        }

        // The chain is copied into an ArrayList because the extracted list from toList is
        // unmodifiable and fixupChainIfRequired may append the root to it.
        ArrayList<X509Certificate> certificateChain = new ArrayList<>(extractCertificateFromKeyStore(alias, certificateBytes, passphrase));
        if (certificateChain.isEmpty()) {
            LOG.warn("Failed to extract certificate chain from server certificate store");
            return;
        }

        fixupChainIfRequired(certificateChain);
        // After fixup, the last element is taken as the root. It is either a certificate whose
        // subject equals its issuer, the default-store anchor appended by fixup, or the unverified
        // top of the chain if fixup failed.
        X509Certificate rootCertificate = certificateChain.get(certificateChain.size() - 1);

        try {
            byte[] rootCertificateBytes = rootCertificate.getEncoded();
            StoredCertificate existing = getCertificateByThumbprint(rootCertificateBytes);
            // Any stored row with this thumbprint stops the import, whatever its types or
            // withdrawal. A root already stored only as a client anchor therefore does not gain
            // the server type here.
            if (existing != null) {
                return;
            }
            importTrustAnchor(rootCertificateBytes, AuditSession.SYSTEM);
        } catch (Exception e) {
            LOG.error(e, "Failed to extract new trust anchor from updated server certificate");
        }
    }

    @Override
    public void importCertificateMetadata(CertificateConfigurationMetadata certificateMetadata) throws GeneralSecurityException {
        try (PssHibernateThreadContext context = logic.getContext()) {
            importCaMetadata(getCaMetadata(certificateMetadata), context);
            context.commit();
        }
    }

    /**
     * Types other than the server and client roots get an empty list, so importing metadata for
     * them passes the importer an empty list.
     */
    private List<CertificateConfigurationMetadata.CaMetadata> getCaMetadata(CertificateConfigurationMetadata certificateMetadata) {
        return switch (storedCertificateType) {
            case SERVER_TRUST_ROOT -> certificateMetadata.getVmaServerTrustAnchors();
            case CLIENT_TRUST_ROOT -> certificateMetadata.getVmaClientTrustAnchors();
            default -> List.of();
        };
    }

    private StoredCertificate handleDuplicateCertificate(StoredCertificate existingCert, AuditSession auditSession) throws GeneralSecurityException, CertificateImportException {
        // Re-importing a withdrawn anchor clears its withdrawal instead of failing. As on the
        // other import paths, onChange is run after the update.
        if (existingCert.getWithdrawnDate() != null) {
            existingCert.setWithdrawnDate(null);
            updateCert(existingCert);
            auditLog(CertificateUtil.decodeCert(existingCert.getCertificate()), TrustAnchorsManager.getAuditTemplateForType(storedCertificateType, AuditOperation.IMPORT), auditSession);
            onChange.run();
            return existingCert;
        } else {
            throw new CertificateImportException(CertificateImportException.CertificateImportExceptionReason.DUPLICATE, "Certificate already exists in the database.");
        }
    }

    /**
     * Any failure in thumbprint creation or lookup propagates to the caller. null means no row of
     * any type has this thumbprint.
     */
    private StoredCertificate getCertificateByThumbprint(byte[] certBytes) {
        String thumbprint = CertificateUtil.createThumbprint(certBytes);
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.certificates.findByThumbprint(thumbprint);
        }
    }

    private StoredCertificate getCertificateById(long certificateId) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.certificates.getById(certificateId);
        }
    }

    /**
     * The entry records serial number, subject and issuer, taken from a freshly decoded
     * X509Certificate. Stored rows are decoded from their bytes first, as in removeTrustAnchor.
     */
    private void auditLog(X509Certificate x509, AuditTemplateType auditTemplateType, AuditSession auditSession) {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), auditTemplateType, x509.getSerialNumber(),
                x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
    }

    /**
     * Every failure maps to an empty list: a bad store, a wrong passphrase, or a non-X.509 entry
     * failing the cast. The caller then treats it as no chain. A missing alias also yields an
     * empty list, with its own warning.
     */
    private List<X509Certificate> extractCertificateFromKeyStore(String alias, byte[] storeData, byte[] passwordData) {
        try {
            KeyStore keyStore = VdsKeyStore.createKeyStore(storeData, passwordData);
            Certificate[] rawCertificateChain = keyStore.getCertificateChain(alias);
            if (rawCertificateChain == null) {
                LOG.warn("Alias '%s' does not exist in store or is not a certificate chain", alias);
                return Collections.emptyList();
            }
            return Arrays.stream(rawCertificateChain)
                    .map(X509Certificate.class::cast)
                    .toList();
        } catch (Exception e) {
            LOG.error(e, "Failed to extract certificate chain from server certificate store");
            return Collections.emptyList();
        }
    }

    private void fixupChainIfRequired(List<X509Certificate> chain) {
        // If the last certificate is not self-signed, validate the chain against the system trust store
        // and append the matching root so it can be used as the trust anchor
        X509Certificate root = chain.get(chain.size() - 1);
        // Self-signed is judged only by equal subject and issuer names; the signature is not
        // checked.
        if (ObjectUtil.areEqual(root.getSubjectX500Principal(), root.getIssuerX500Principal())) {
            return;
        }
        try {
            Set<TrustAnchor> systemTrustRoots = CertificateUtil.findMatchingTrustAnchorsFromDefaultTrustStore(root);
            PKIXCertPathValidatorResult result = JwsUtil.verifyX509CertificateChain(chain, systemTrustRoots, new Date());
            // Validation may end at an anchor that is the chain's own top certificate; then
            // nothing is appended. On any validation failure, only a trace line is logged and the
            // chain is left unchanged.
            if (!ObjectUtil.areEqual(result.getTrustAnchor().getTrustedCert(), root)) {
                chain.add(result.getTrustAnchor().getTrustedCert());
            }
        } catch (Exception e) {
            LOG.trace("Failed to verify imported server certificate chain while looking for root");
        }
    }

    private void importCaMetadata(List<CertificateConfigurationMetadata.CaMetadata> metadataItems, PssHibernateThreadContext context) throws GeneralSecurityException {
        CaMetadataImporter importer = caMetadataImporterFactory.create(context, storedCertificateType);
        if (importer.importMetadata(metadataItems)) {
            // onChange is deferred until commit, and only when the importer reports that something
            // changed. An unchanged import or a rolled-back context therefore triggers nothing.
            context.onCommit(onChange);
        }
    }

    private void fireConfigChange() {
        var configChangeInfo = new ConfigChangeInfo();
        // Only the trust-anchor flag is set on the change info. Listeners learn that anchors
        // changed, not which type or which certificate.
        configChangeInfo.vmaTrustAnchorsChange = true;
        listeners.fireConfigurationChanged(configChangeInfo);
    }

}
