/*
 * Moves the emergency-recording flag of device_profile from
 * tetra_radio_emergency_activates_recordings to radio_emergency_activates_recordings, alongside
 * new bluetooth and par columns. The pre-upgrade hook reads each profile's old flag into
 * deviceProfileToTetraUsage. The post-upgrade hook writes each saved flag back under the new
 * column name. getNewColumnDefault supplies values for the added columns, and getRenamedColumnName
 * returns null for the old column instead of deferring to the base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AddNewRadioTypesAndParConfigToDeviceProfile extends AbstractUpgrader {
    /**
     * Maps profile id to its old tetra flag; the pre-upgrade query fills it and the post-upgrade
     * updates read it. Profiles whose flag was null never enter the map.
     */
    private final HashMap<Long, Boolean> deviceProfileToTetraUsage;

    public AddNewRadioTypesAndParConfigToDeviceProfile() {
        this.deviceProfileToTetraUsage = new HashMap<>();
    }

    @Override
    public void doPreUpgradeOperations(final Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        sql.addQuery("SELECT id,tetra_radio_emergency_activates_recordings FROM device_profile",
                     rs -> {
                         while (rs.next()) {
                             final Object obj = rs.getObject(2);
                             // Null flags are skipped, so those rows keep the defaults from
                             // getNewColumnDefault: bluetooth_radio_type 0 and the false value for
                             // the new flag.
                             if (obj != null) {
                                 final long id = rs.getLong(1);
                                 deviceProfileToTetraUsage.put(id, (Boolean) obj);
                             }
                         }
                     });
    }

    @Override
    public void doPostUpgradeOperations(final Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        for(final Map.Entry<Long, Boolean> entry : deviceProfileToTetraUsage.entrySet()) {
            // Each saved profile gets bluetooth_radio_type 1 plus its old flag; for example, id 7
            // with true produces one UPDATE aimed at row 7 only.
            sql.addExecute("UPDATE device_profile SET bluetooth_radio_type = 1, radio_emergency_activates_recordings = "
                           + D.boolValue( entry.getValue())
                           + " WHERE id = " + entry.getKey());
        }
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("device_profile");
    }

    @Override
    public String getNewColumnDefault(final Table table, final Column column) {
        if (column.namesMatch(table, "device_profile", "bluetooth_radio_type")) {
            return "0";
        }
        if(column.namesMatch(table, "device_profile", "radio_emergency_activates_recordings")) {
            return D._false();
        }

        if(column.namesMatch(table, "device_profile", "par_beacon_timeout_ms")) {
            return String.valueOf(300000); // 5 mins
        }

        if(column.namesMatch(table, "device_profile", "par_sensitivity_range_rssi")) {
            return String.valueOf(-120); // -120dbm
        }

        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String getRenamedColumnName(final Table table, final Column column) {
        if (column.namesMatch(table, "device_profile", "tetra_radio_emergency_activates_recordings")) return null;
        return super.getRenamedColumnName(table, column);
    }
}
