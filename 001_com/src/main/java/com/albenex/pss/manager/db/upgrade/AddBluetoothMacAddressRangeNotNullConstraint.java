/*
 * Reconstrains the settings table after clearing NULLs from bluetooth_mac_address_range.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddBluetoothMacAddressRangeNotNullConstraint extends AbstractUpgrader {

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // Runs in the pre-upgrade stage, so every NULL range already holds '' by the time settings
        // is reconstrained.
        sql.addExecute("update settings set bluetooth_mac_address_range = '' where bluetooth_mac_address_range is NULL");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("settings");
    }
}
