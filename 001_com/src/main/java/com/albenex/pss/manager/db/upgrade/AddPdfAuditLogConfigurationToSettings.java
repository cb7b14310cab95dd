/*
 * Registers one default, the text '', for settings.pdf_audit_log_organization_name and leaves
 * everything else to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPdfAuditLogConfigurationToSettings extends SimpleUpgrader {
    public AddPdfAuditLogConfigurationToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "pdf_audit_log_organization_name", "''"));
    }
}
