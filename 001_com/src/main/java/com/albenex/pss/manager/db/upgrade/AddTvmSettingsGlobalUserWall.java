/*
 * Registers two default-value entries with the SimpleUpgrader base, both on the settings table:
 * tvm_global_wall_enabled and tvm_user_wall_enabled, each with the value D._true().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTvmSettingsGlobalUserWall extends SimpleUpgrader {

    public AddTvmSettingsGlobalUserWall() {
        super(
            new DefaultValueSet.DefaultValueEntry("settings", "tvm_global_wall_enabled", D._true()),
            new DefaultValueSet.DefaultValueEntry("settings", "tvm_user_wall_enabled", D._true())
        );
    }
}
