/*
 * Callbacks made by CertificateAuthorityManagementService while deleting: one per removed
 * certificate, one commit hook, and one completion call with the certificate the deletion started
 * from.
 */
package com.albenex.pss.manager.logic.certificates.management;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.security.StoredCertificate;

public interface CertificateAuthorityManagementListener {
    void certificateDeleted(String certificateCn, AuditSession auditSession);

    void certificateDeletedOnCommit();

    void certificatesDeletedComplete(StoredCertificate certificate);
}
