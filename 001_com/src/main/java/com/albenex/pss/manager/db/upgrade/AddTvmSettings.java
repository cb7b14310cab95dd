/*
 * Registers one default-value entry with the SimpleUpgrader base: the settings column
 * show_tvm_events_panel, with the value D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTvmSettings extends SimpleUpgrader {

    public AddTvmSettings() {
        super(
            new DefaultValueSet.DefaultValueEntry("settings", "show_tvm_events_panel", D._false())
        );
    }
}
