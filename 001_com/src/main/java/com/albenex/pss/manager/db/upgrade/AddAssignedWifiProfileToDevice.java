/*
 * Adds the device.wifi_profile_id column with a null default. It also names device as a
 * reconstrained table, so this one upgrader covers the column and the table's constraints.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Adds the assigned wi-fi profile column to the device table.
 */
public class AddAssignedWifiProfileToDevice extends SimpleUpgrader {

    public AddAssignedWifiProfileToDevice() {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "wifi_profile_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device");
    }
}
