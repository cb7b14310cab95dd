/*
 * Carries organization name, signature, entry limit and locale for one report.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

public record AuditLogInputData(String organizationName, String reportSignature, Integer limit, String localeCode) {}
