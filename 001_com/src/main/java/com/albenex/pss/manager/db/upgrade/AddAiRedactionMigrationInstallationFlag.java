package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Adds an installation flag for deciding if the AI redaction settings have been migrated or not.
 */
public class AddAiRedactionMigrationInstallationFlag extends SimpleUpgrader {

    /**
     * Starts as false so that every existing installation still runs the AI redaction settings
     * migration once.
     */
    public AddAiRedactionMigrationInstallationFlag() {
        super(
                new DefaultValueSet.DefaultValueEntry("installation_flags", "moved_ai_redaction_settings", false)
        );
    }
}
