/*
 * Gives dock_controller.auto_change_owner_id a null default and also names dock_controller among
 * the reconstrained tables reported to the base upgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOffloadGroupsToDockController extends SimpleUpgrader {
    public AddOffloadGroupsToDockController() {
        super(new DefaultValueSet.DefaultValueEntry("dock_controller", "auto_change_owner_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("dock_controller");
    }
}
