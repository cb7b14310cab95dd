/*
 * Registers installation_flags.modify_media_field_summary with a default of false as the only
 * entry passed to the SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagMediaFieldSummary extends SimpleUpgrader {

    public AddInstallationFlagMediaFieldSummary() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "modify_media_field_summary", false)
        );
    }
}
