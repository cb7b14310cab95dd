/*
 * Record bundling an audit entry builder, a template type and its arguments.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;

public record LogAuditComponents(AuditEntryBuilder builder, AuditTemplateType auditTemplateType, Object... args) {
}
