/*
 * Leaves a single stored ECMS client certificate after each successful save. save opens a context
 * from the supplier, deletes each existing ECMS_CLIENT entry after logging a deletion audit for
 * it, stores the new certificate with a creation audit, and commits once at the end. Nothing is
 * committed before that last step, and the context is closed by the try block whether or not the
 * save succeeds.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Supplier;

public class EcmsCertificateRepositoryImpl implements EcmsCertificateRepository {

  private final AuditLogic auditLogic;
  private final Supplier<PssHibernateThreadContext> pssContextSupplier;

  public EcmsCertificateRepositoryImpl(AuditLogic auditLogic, Supplier<PssHibernateThreadContext> pssContextSupplier) {
    this.auditLogic = auditLogic;
    this.pssContextSupplier = pssContextSupplier;
  }

  @Override
  public void save(X509Certificate clientCertificate, StoredCertificate issuerCertificate) throws GeneralSecurityException {
    try (PssHibernateThreadContext context = pssContextSupplier.get()) {
      List<StoredCertificate> oldCertificates = context.db.certificates.findAll(StoredCertificateType.ECMS_CLIENT);
      // A null result from findAll is treated as no earlier certificates.
      if (oldCertificates != null) {
        for (StoredCertificate oldCertificate : oldCertificates) {
          // The deletion audit records the serial and names of the certificate being deleted.
          X509Certificate oldX509 = CertificateUtil.decodeCert(oldCertificate.getCertificate());
          auditLogic.logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.VMA_APP_CLIENT_CERT_DELETED,
              oldX509.getSerialNumber(), oldX509.getSubjectX500Principal(),
              oldX509.getIssuerX500Principal());
          // An entry is removed only after its audit is logged; a decode failure on any entry
          // throws before commit, so the new certificate is not saved either.
          context.db.certificates.delete(oldCertificate);
        }
      }

      // Stored with type ECMS_CLIENT, so the next save finds this entry and replaces it; the
      // issuer's stored certificate is kept with it.
      StoredCertificate sc = new StoredCertificate(StoredCertificateType.ECMS_CLIENT, null, clientCertificate, null, issuerCertificate);
      context.db.certificates.save(sc);
      // The creation audit records the serial number, subject and issuer of the new certificate,
      // matching the fields logged on deletion.
      auditLogic
          .logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.VMA_APP_CLIENT_CERT_CREATED, clientCertificate.getSerialNumber(),
              clientCertificate.getSubjectX500Principal(), clientCertificate.getIssuerX500Principal());
      // One commit covers the deletions and the insert; if any earlier step throws, this line is
      // never reached.
      context.commit();
    }
  }
}
