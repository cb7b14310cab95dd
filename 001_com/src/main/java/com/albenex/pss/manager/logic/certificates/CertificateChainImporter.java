package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stores the issuer certificates above an already known leaf and links each certificate to its
 * issuer. Certificates already stored are reused and un-withdrawn, new ones are saved, and the
 * onCommit callback is registered whenever something is created or reinstated.
 */
public class CertificateChainImporter {

   private final StoredCertificateType type;
   private final Runnable onCommit;

   public CertificateChainImporter(StoredCertificateType type, Runnable onCommit) {
      this.type = type;
      this.onCommit = onCommit;
   }

   public void importChain(PssHibernateThreadContext ctxt, StoredCertificate leaf,
                           List<X509Certificate> chain) throws GeneralSecurityException {
      // Index 0 is taken to be the leaf itself, so a chain of one or none has no issuers to
      // import.
      if (chain.size() <= 1) {
         return;
      }

      StoredCertificate last = leaf;
      // Example: for [leaf, inter, root], the leaf's issuer becomes inter and inter's issuer
      // becomes root.
      for (int i = 1; i < chain.size(); i++) {
         final X509Certificate certificate = chain.get(i);
         StoredCertificate sc = new StoredCertificate(this.type, null, certificate, null, null);
         StoredCertificate existing = ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
         boolean rootReinstated = false;
         if (existing != null) {
            sc = existing;
            rootReinstated = sc.getWithdrawnDate() != null;
            sc.setWithdrawnDate(null);
            // In this branch, last still points at the previous link, so the transient check and
            // save below apply to that certificate.
            last.setIssuer(sc);
         } else {
            last.setIssuer(sc);
            last = sc;
         }
         // The callback can be registered once per chain element, so it may be added several times
         // for one import.
         if (last.isTransient() || rootReinstated) {
            ctxt.onCommit(this.onCommit);
         }
         if (last.isTransient()) {
            ctxt.db.certificates.save(last);
         }
         last = sc;
      }
   }

}
