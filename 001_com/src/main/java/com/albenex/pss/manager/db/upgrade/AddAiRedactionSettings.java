package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Adds a column to the settings table for holding the AI redaction settings.
 */
public class AddAiRedactionSettings extends SimpleUpgrader {

    /**
     * Null default, so existing rows start with no AI redaction settings.
     */
    public AddAiRedactionSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "ai_redaction_settings", null)
        );
    }
}
