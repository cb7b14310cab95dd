package com.albenex.pss.manager.logic.certificates.trustanchor;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.certificates.CaMetadataImporterFactory;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * The interface to manage the trust anchors of a particular type
 * 
 * Every {@link StoredCertificate} is supposed to belong to a single type
 * {@link #importTrustAnchor(byte[], AuditSession)},
 * {@link #removeTrustAnchor(long, AuditSession)},
 * {@link #getTrustAnchor(long)}
 * {@link #getAllTrustAnchors()}
 * {@link #uploadTrustAnchor(byte[])}
 * deal with such certificates exclusively
 * 
 */
public interface TrustAnchorsManager {

    /**
     * Adds the specified certificate to the trust anchors of the managed
     * type.
     */
    StoredCertificate importTrustAnchor(byte[] certificateBytes, AuditSession auditSession) throws GeneralSecurityException,
            CertificateImportException;

    /**
     * Deletes the specified certificate from the list of the trust anchors
     * 
     * @return whether the certificate has been deleted or not
     * @throws CertificateNotFoundException
     *             if the certificate cannot be found
     */
    boolean removeTrustAnchor(long certificateId, AuditSession auditSession) throws CertificateNotFoundException,
            GeneralSecurityException;

    /**
     * Returns the certificate which is supposed to be a trust anchor
     * 
     * @throws CertificateNotFoundException
     *             if the certificate cannot be found
     */
    StoredCertificate getTrustAnchor(long certificateId) throws CertificateNotFoundException;

    /**
     * Returns all the trust anchors of a particular type
     */
    List<StoredCertificate> getAllTrustAnchors();

    /**
     * Uploads the certificate without {@link AuditSession}
     */
    StoredCertificate uploadTrustAnchor(byte[] certificateBytes) throws GeneralSecurityException, CertificateImportException;
    
    /**
     * Called with a server certificate id and its certificate and private key bytes after they
     * change.
     */
    void processUpdatedServerCertificate(String id, byte[] certificate, byte[] privateKey);
    
    void importCertificateMetadata(CertificateConfigurationMetadata metadata) throws GeneralSecurityException;
    
    /**
     * Builds a manager whose change hook clears the cache that depends on this type: client trust
     * anchors for CLIENT_TRUST_ROOT, connection info for SERVER_TRUST_ROOT, nothing for other
     * types.
     */
    static TrustAnchorsManager createForType(Logic logic, PssServerListenerSet listeners, CaMetadataImporterFactory caMetadataImporterFactory, StoredCertificateType storedCertificateType){
      Runnable runnable;
      switch (storedCertificateType) {
      case CLIENT_TRUST_ROOT:
          runnable = () -> {logic.certificateLogic().vmaCertLogic().clearClientTrustAnchors();};
          break;
      case SERVER_TRUST_ROOT:
          runnable = () -> {logic.connectionInfoService().clearConnectionInfoCache();};
          break;
      default:
          runnable = () -> {};
      }
      // Copied into a final local so the chosen hook can be passed on as one effectively final
      // value.
      Runnable onChange = runnable;
      return new TrustAnchorsManagerImpl(logic, listeners, caMetadataImporterFactory, storedCertificateType, onChange);
    }
    
    /**
     * Maps a type and operation to its audit template. Only CLIENT_TRUST_ROOT and
     * SERVER_TRUST_ROOT are supported; any other type throws IllegalArgumentException for every
     * operation.
     */
    static AuditTemplateType getAuditTemplateForType(StoredCertificateType certType, AuditOperation operation) {
        switch (operation) {
        case IMPORT:
            switch (certType) {
            case CLIENT_TRUST_ROOT:
                return AuditTemplateType.CLIENT_TRUST_ANCHOR_IMPORT;
            case SERVER_TRUST_ROOT:
                return AuditTemplateType.SERVER_TRUST_ANCHOR_IMPORT;
            default:
                throw new IllegalArgumentException("Unsupported certificate type: " + certType);
            }
        case DELETE:
            switch (certType) {
            case CLIENT_TRUST_ROOT:
                return AuditTemplateType.CLIENT_TRUST_ANCHOR_DELETE;
            case SERVER_TRUST_ROOT:
                return AuditTemplateType.SERVER_TRUST_ANCHOR_DELETE;
            default:
                throw new IllegalArgumentException("Unsupported certificate type: " + certType);
            }
        case DOWNLOAD:
            switch (certType) {
            case CLIENT_TRUST_ROOT:
                return AuditTemplateType.CLIENT_TRUST_ANCHOR_DOWNLOAD;
            case SERVER_TRUST_ROOT:
                return AuditTemplateType.SERVER_TRUST_ANCHOR_DOWNLOAD;
            default:
                throw new IllegalArgumentException("Unsupported certificate type: " + certType);
            }
        default:
            // Reached only if AuditOperation gains a constant not handled above.
            throw new IncompatibleClassChangeError();
        }
    }
    
    static enum AuditOperation {
        IMPORT, DELETE, DOWNLOAD
    }
}
