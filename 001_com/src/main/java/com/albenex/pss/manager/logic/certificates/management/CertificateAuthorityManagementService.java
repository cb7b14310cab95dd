/*
 * Reads and deletes certificates of a single StoredCertificateType. Deletion first gathers the
 * certificate and everything it issued, directly or indirectly, by a breadth-first walk in a
 * read-only context. It then opens a writable context, removes types from each gathered
 * certificate, updates it, reports it to the listener and commits. Rows are updated rather than
 * deleted.
 */
package com.albenex.pss.manager.logic.certificates.management;

import com.albenex.pss.manager.db.PssDatabaseProvider;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class CertificateAuthorityManagementService {
    private final StoredCertificateType type;
    private final PssDatabaseProvider databaseProvider;
    private final CertificateAuthorityManagementListener listener;

    public CertificateAuthorityManagementService(StoredCertificateType type, PssDatabaseProvider databaseProvider,
        CertificateAuthorityManagementListener listener) {
        this.type = type;
        this.databaseProvider = databaseProvider;
        this.listener = listener;
    }

    public StoredCertificate fetch(long id) {
        try (PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(id);

            // withdrawn certificates and certificates of another type are treated as not found
            if (sc == null || sc.getWithdrawnDate() != null || !sc.isType(type)) {
                return null;
            }

            return sc;
        }
    }

    public void deleteCertificate(StoredCertificate certificate, AuditSession auditSession) {
        // A certificate without this service's type is rejected before any database work starts.
        if (!certificate.isType(this.type)) {
            throw new Error("Invalid type of certificate for deletion");
        }

        // Descendants are read in their own read-only context, which is closed before the writable
        // context opens.
        Set<StoredCertificate> tree = getDescendants(certificate);

        try (PssHibernateThreadContext ctxt = databaseProvider.getContext()) {
            for (StoredCertificate sc : tree) {
                String identifier;
                // The subject DN is the identifier reported to the listener. If the stored bytes
                // don't decode, the thumbprint is used instead, so every certificate still gets
                // its callback.
                try {
                    X509Certificate x509 = CertificateUtil.decodeCert(sc.getCertificate());
                    identifier = x509.getSubjectX500Principal().toString();
                } catch (GeneralSecurityException e) {
                    identifier = sc.getThumbprint();
                }

                listener.certificateDeleted(identifier, auditSession);

                // The set depends only on this service's type, so it is the same for every
                // certificate. Inside the loop, the variable type shadows the field.
                Set<StoredCertificateType> typesToRemove = StoredCertificateType.otherTypesToBeDelete(this.type);
                for (StoredCertificateType type : typesToRemove) {
                    sc.removeType(type);
                }

                ctxt.db.certificates.update(sc);
            }

            // certificateDeletedOnCommit is handed to the context's commit hook, while
            // certificatesDeletedComplete is called directly, before commit, with the certificate
            // the deletion started from.
            ctxt.onCommit(listener::certificateDeletedOnCommit);
            listener.certificatesDeletedComplete(certificate);

            ctxt.commit();
        }
    }

    /**
     * Breadth-first walk over getIssuedBy, and the parent itself is included. The set's add
     * returns false for a certificate already seen, which keeps duplicates out and stops cycles
     * from looping. Example: if root issued A and B, and A issued C, the result is {root, A, B,
     * C}.
     */
    public Set<StoredCertificate> getDescendants(StoredCertificate parent) {
        LinkedList<StoredCertificate> queue = new LinkedList<>();
        HashSet<StoredCertificate> certificates = new HashSet<>();

        certificates.add(parent);
        queue.add(parent);

        StoredCertificate next;

        try (PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
            while ((next = queue.poll()) != null) {
                for (StoredCertificate sc : ctxt.db.certificates.getIssuedBy(next)) {
                    if (certificates.add(sc)) {
                        queue.add(sc);
                    }
                }
            }
        }

        return certificates;
    }
}
