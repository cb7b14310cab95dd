/*
 * Registers one default, false, for settings.shutdown_on_done and overrides no other
 * SimpleUpgrader behaviour.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddShutdownOnDoneToSettings extends SimpleUpgrader {
    public AddShutdownOnDoneToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "shutdown_on_done", false));
    }
}
