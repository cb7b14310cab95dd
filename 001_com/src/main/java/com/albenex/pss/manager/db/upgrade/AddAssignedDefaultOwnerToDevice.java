/*
 * Passes a null default for device.assigned_default_owner_id. The device table is also returned
 * from getNamesOfReconstrainedTables, so the new column and the table's constraints are handled in
 * the same upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Adds the assigned default owner column to the device table.
 */
public class AddAssignedDefaultOwnerToDevice extends SimpleUpgrader {

    public AddAssignedDefaultOwnerToDevice() {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "assigned_default_owner_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device");
    }
}
