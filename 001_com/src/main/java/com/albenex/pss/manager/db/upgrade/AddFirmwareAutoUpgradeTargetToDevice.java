/*
 * Adds the device.firmware_auto_upgrade_target_id entry with a null default and also reports
 * device as a reconstrained table through namesOfReconstrainedTables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFirmwareAutoUpgradeTargetToDevice extends SimpleUpgrader {

    public AddFirmwareAutoUpgradeTargetToDevice() {
        super(new DefaultValueSet.DefaultValueEntry("device", "firmware_auto_upgrade_target_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device");
    }
}
