package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificateType;

/**
 * Builds CaMetadataImporter instances whose inactivity check asks the VMA certificate logic
 * whether a stored certificate is inactive.
 */
public class CaMetadataImporterFactory {

   private final Logic logic;

   public CaMetadataImporterFactory(Logic logic) {
      this.logic = logic;
   }

   public CaMetadataImporter create(PssHibernateThreadContext context, StoredCertificateType storedCertificateType) {
      return new CaMetadataImporter(context, storedCertificateType,
            cert -> logic.certificateLogic().vmaCertLogic().getLiveCertificate().getActiveFor(cert)
                  == CertActiveState.INACTIVE);
   }

}
