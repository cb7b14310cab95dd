/*
 * Registers false as the default value of the fix_realms_settings_config column in
 * installation_flags, through the SimpleUpgrader default value set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class FixRealmsSettingsConfiguration extends SimpleUpgrader
{
    public FixRealmsSettingsConfiguration()
    {
        super(
            new DefaultValueSet.DefaultValueEntry(
                "installation_flags", "fix_realms_settings_config", false
            )
        );
    }
}
