/*
 * Adds settings.cc_aware_config with a null default and no other upgrade steps.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCCAwareConfigToSettings extends SimpleUpgrader {

    public AddCCAwareConfigToSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "cc_aware_config", null)
        );
    }
}
