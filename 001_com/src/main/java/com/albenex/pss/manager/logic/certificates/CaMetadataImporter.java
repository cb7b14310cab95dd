/*
 * Synchronizes stored root CA certificates of one type with a list of CA metadata. Each metadata
 * certificate is matched by thumbprint, first against the loaded roots of that type and then
 * against all stored certificates. Matches are reactivated and given the type, and certificates
 * with no match are created. Loaded roots left unmatched are then checked with the supplied
 * inactivity function and withdrawn if inactive.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Function;

public class CaMetadataImporter {

   private final PssHibernateThreadContext context;
   private final StoredCertificateType certificateType;
   /**
    * Decides which unmatched stored certificates get withdrawn.
    */
   private final Function<StoredCertificate, Boolean> inactiveChecker;

   public CaMetadataImporter(PssHibernateThreadContext context, StoredCertificateType certificateType, Function<StoredCertificate, Boolean> inactiveChecker) {
      this.context = context;
      this.certificateType = certificateType;
      this.inactiveChecker = inactiveChecker;
   }

   /**
    * Save given certificate data
    *
    * @return true if and only if any certificate has been changed as a result of this operation.
    */
   public boolean importMetadata(List<CertificateConfigurationMetadata.CaMetadata> metadataItems) throws GeneralSecurityException {
      // A null list leaves everything untouched. An empty list instead sends every loaded root to
      // the purge step.
      if (metadataItems == null) {
         return false;
      }

      boolean certificateChanged = false;
      // This list is changed in place: each match is removed from it, so only unmatched roots
      // reach purgeLocalCertificates.
      List<StoredCertificate> storedCertificates = context.db.certificates.findAllRoot(certificateType, true);
      for (CertificateConfigurationMetadata.CaMetadata metadata : metadataItems) {
         // Entries without certificate data are skipped, and they cannot protect a stored root
         // from the purge.
         if (StringUtil.isEmpty(metadata.cert)) {
            continue;
         }
         String thumbprint = this.getThumbprint(metadata);
         StoredCertificate existingCertificate =
               storedCertificates.stream()
                     .filter(storedCertificate -> StringUtil.areEqual(thumbprint, storedCertificate.getThumbprint()))
                     .findFirst()
                     .orElse(null);
         if (existingCertificate != null) {
            certificateChanged |= this.updateExistingCertificate(storedCertificates, existingCertificate);
         } else {
            // Covers a certificate stored under another type or not as a root. It is reused and
            // given this type instead of being stored twice.
            existingCertificate = this.context.db.certificates.findByThumbprint(thumbprint);
            if (existingCertificate != null) {
               certificateChanged |= this.updateExistingCertificate(storedCertificates, existingCertificate);
            } else {
               this.createCertificate(metadata);
               certificateChanged = true;
            }
         }
      }

      // Example: with roots A and B stored and metadata A and C, A is kept, C is created, and B is
      // withdrawn if the checker calls it inactive.
      certificateChanged |= this.purgeLocalCertificates(storedCertificates);
      return certificateChanged;
   }

   protected String getThumbprint(CertificateConfigurationMetadata.CaMetadata metadata) {
      return CertificateUtil.createThumbprint(metadata.getCert());
   }

   protected X509Certificate toX509Certificate(CertificateConfigurationMetadata.CaMetadata metadata) throws GeneralSecurityException {
      return CertificateUtil.decodeCert(metadata.getCert());
   }

   private boolean updateExistingCertificate(List<StoredCertificate> existingCertificates, StoredCertificate certificate) {
      // The change flag is worked out before the fields are modified. It is true only if the
      // certificate was withdrawn or lacked the type.
      boolean updated = certificate.getWithdrawnDate() != null || !certificate.isType(certificateType);
      certificate.setWithdrawnDate(null);
      certificate.addType(certificateType);
      existingCertificates.remove(certificate);
      return updated;
   }

   private void createCertificate(CertificateConfigurationMetadata.CaMetadata metadata) throws GeneralSecurityException {
      X509Certificate cert = toX509Certificate(metadata);
      StoredCertificate certificate = new StoredCertificate(certificateType, null, cert, null, null);
      this.context.db.certificates.save(certificate);
   }

   private boolean purgeLocalCertificates(List<StoredCertificate> certificates) {
      boolean updated = false;
      for (StoredCertificate certificate : certificates) {
         // Certificates the checker does not call inactive are left as they are.
         boolean isInactive = this.inactiveChecker.apply(certificate);
         if (isInactive) {
            updated = true;
            certificate.setWithdrawnDate(DateUtil.getInstantMs());
         }
      }
      return updated;
   }

}
