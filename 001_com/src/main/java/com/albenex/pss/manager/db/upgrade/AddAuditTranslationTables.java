/*
 * Reports audit_log_translation and audit_language_pack as added objects, calling the superclass
 * helper explicitly.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuditTranslationTables extends SimpleUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return super.namesOfAddedObjects("audit_log_translation", "audit_language_pack");
    }
}
