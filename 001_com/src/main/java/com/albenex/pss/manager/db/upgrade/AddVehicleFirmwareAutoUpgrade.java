/*
 * Adds settings.firmware_vehicle_auto_upgrade_enabled with a default of true, then overwrites it
 * from the existing firmware_auto_upgrade_enabled setting.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddVehicleFirmwareAutoUpgrade extends SimpleUpgrader {

    public AddVehicleFirmwareAutoUpgrade() {
        super(
            new DefaultValueSet.DefaultValueEntry("settings", "firmware_vehicle_auto_upgrade_enabled", true)
        );
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);

        // The from clause has no join condition, so with one settings row the new column simply
        // takes that row's general auto-upgrade value.
        sql.addExecute(
            "update settings set firmware_vehicle_auto_upgrade_enabled = s.firmware_auto_upgrade_enabled " +
            "from settings s"
        );
    }
}
