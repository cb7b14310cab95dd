/*
 * Introduces configuration.last_received_vehicle_config_seq_no with a long default of 0. The
 * nested Rename upgrader carries an existing column under an older name over to that name when the
 * configuration table is restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddVehicleConfigLastReceivedVehicleConfigSeqNo extends SimpleUpgrader {

    public AddVehicleConfigLastReceivedVehicleConfigSeqNo() {
        super(
            new DefaultValueSet.DefaultValueEntry("configuration", "last_received_vehicle_config_seq_no", 0L)
        );
    }

    public static class Rename extends AbstractUpgrader {

        @Override
        public String[] getNamesOfRestructuredTables() {
            return namesOfRestructuredTables("configuration");
        }

        @Override
        public String getRenamedColumnName(Table table, Column column) {
            // Matches both the misspelled assocation form and the association form, so a database
            // holding either older name is renamed to the same column.
            if (
                column.namesMatch(table, "configuration", "last_received_vehicle_assocation_seq_no") ||
                column.namesMatch(table, "configuration", "last_received_vehicle_association_seq_no")
            ) {
                return "last_received_vehicle_config_seq_no";
            }
            return super.getRenamedColumnName(table, column);
        }
    }
}
