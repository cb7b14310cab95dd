/*
 * Adds two device columns for vehicle config replication: a sequence number with a long default of
 * 0 and a changed time with null. Both are then back-filled for M500 devices after restructuring.
 * The nested Rename upgrader maps the two older vehicle_association column names onto them.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddVehicleConfigStateReplication extends SimpleUpgrader {

    public AddVehicleConfigStateReplication() {
        super(
            new DefaultValueSet.DefaultValueEntry("device", "vehicle_config_change_sequence_number", 0L),
            new DefaultValueSet.DefaultValueEntry("device", "vehicle_config_changed_time", null)
        );
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // The base post-upgrade operations are queued before the back-fill update.
        super.doPostUpgradeOperations(sql);

        // Only devices whose device_type is the M500 ordinal are touched, and they are numbered by
        // id from 2 upward: M500 ids 7, 12 and 30 get 2, 3 and 4. The time is last_seen_time when
        // the device's audit location belongs to a basestation that passes the is_local test, and
        // the fixed 2000-01-01 value otherwise. The outer joins keep devices lacking a location or
        // basestation, so those take the fixed value.
        sql.addExecute("update device set " +
            "  vehicle_config_change_sequence_number = seqno, " +
            "  vehicle_config_changed_time = " +
            "    case " +
            "      when x.audit_location_id is not null and b.is_local " + D.isTrue() + " then x.last_seen_time " +
            "      else '2000-01-01T00:00:00' " +
            "    end " +
            "from ( " +
            "  select d.id, d.audit_location_id, d.last_seen_time, 1+ROW_NUMBER() over (order by d.id) as seqno " +
            "  from device d " +
            "  where d.device_type = " + AuditDeviceType.M500.ordinal() +
            ") x " +
            "  left outer join audit_location al on x.audit_location_id = al.id " +
            "  left outer join basestation b on al.basestation_id = b.id " +
            "where x.id = device.id"
        );
    }

    public static class Rename extends AbstractUpgrader {

        @Override
        public String[] getNamesOfRestructuredTables() {
            return namesOfRestructuredTables("device");
        }

        @Override
        public String getRenamedColumnName(Table table, Column column) {
            if (column.namesMatch(table, "device", "vehicle_association_change_sequence_number")) {
                return "vehicle_config_change_sequence_number";
            }
            if (column.namesMatch(table, "device", "vehicle_association_changed_time")) {
                return "vehicle_config_changed_time";
            }
            return super.getRenamedColumnName(table, column);
        }
    }
}
