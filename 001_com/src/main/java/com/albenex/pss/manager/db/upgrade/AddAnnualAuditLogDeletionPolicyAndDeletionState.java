/*
 * Adds two settings defaults: automatic annual audit-log deletion off, and a minimum retention of
 * 1 year, passed as a long. It also reports deletion_state as an added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAnnualAuditLogDeletionPolicyAndDeletionState extends SimpleUpgrader {

    public AddAnnualAuditLogDeletionPolicyAndDeletionState() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "auto_annual_delete_audit_logs", false),
                new DefaultValueSet.DefaultValueEntry("settings", "keep_audit_logs_for_at_least_years", 1L)
        );
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("deletion_state");
    }
}
