/*
 * Adds five dock_controller columns. bas_state starts at DockControllerBasState.Disabled's
 * ordinal, both request-time columns default to null, and the enabled and key-installed flags
 * default to false. Reordering that enum's constants would shift the meaning of stored states.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBasConfigurationToDockController extends SimpleUpgrader {

    public AddBasConfigurationToDockController() {
        super(
                new DefaultValueSet.DefaultValueEntry("dock_controller", "bas_state", DockControllerBasState.Disabled.ordinal()),
                new DefaultValueSet.DefaultValueEntry("dock_controller", "bas_bootstrap_request_time", null),
                new DefaultValueSet.DefaultValueEntry("dock_controller", "bas_enabled", false),
                new DefaultValueSet.DefaultValueEntry("dock_controller", "bas_key_installed", false),
                new DefaultValueSet.DefaultValueEntry("dock_controller", "bas_disable_request_time", null)
        );
    }
}
