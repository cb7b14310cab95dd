/*
 * Writes one audit entry for a signed certificate through AuditLogic, using the configured
 * template with the serial number, subject and issuer. When a site name is set, it is passed as
 * the second value, after the serial number.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.util.StringUtil;

import java.security.cert.X509Certificate;

public class CsrSignerAuditHandler {
    private final AuditLogic auditLogic;
    private final AuditEntryBuilder auditEntryBuilder;
    private final AuditTemplateType auditTemplateType;
    private final String siteName;

    public CsrSignerAuditHandler(
            AuditLogic auditLogic,
            AuditEntryBuilder auditEntryBuilder,
            AuditTemplateType auditTemplateType,
            String siteName) {
        this.auditLogic = auditLogic;
        this.auditEntryBuilder = auditEntryBuilder;
        this.auditTemplateType = auditTemplateType;
        this.siteName = siteName;
    }

    public void audit(X509Certificate certificate) {
        // The argument order is what the template fills in. With no site name it gets three
        // values, and otherwise four, with siteName second. Both calls pass principals, not
        // strings.
        if (StringUtil.isEmpty(siteName)) {
            auditLogic.logAudit(
                    auditEntryBuilder,
                    auditTemplateType,
                    certificate.getSerialNumber(),
                    certificate.getSubjectX500Principal(),
                    certificate.getIssuerX500Principal());
        } else {
            auditLogic.logAudit(
                    auditEntryBuilder,
                    auditTemplateType,
                    certificate.getSerialNumber(),
                    siteName,
                    certificate.getSubjectX500Principal(),
                    certificate.getIssuerX500Principal());
        }
    }
}
