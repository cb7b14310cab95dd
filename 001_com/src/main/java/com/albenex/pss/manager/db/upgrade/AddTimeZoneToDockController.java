/*
 * Defaults dock_controller.time_zone to the text '' in one upgrade step. A separate nested step,
 * MakeNotNull, replaces null time zones with '' and reports dock_controller as reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddTimeZoneToDockController extends SimpleUpgrader {
    public static class MakeNotNull extends AbstractUpgrader {
        @Override
        public void doPreUpgradeOperations(final Sql sql) throws SQLException {
            // Nulls are replaced before the base pre-upgrade hook runs, so the rows are already
            // filled in when the reconstrained table is processed.
            sql.addExecute("update dock_controller set time_zone = '' where time_zone is null");
            super.doPreUpgradeOperations(sql);
        }

        @Override
        public String[] getNamesOfReconstrainedTables() {
            return super.namesOfReconstrainedTables("dock_controller");
        }
    }

    public AddTimeZoneToDockController() {
        super(new DefaultValueSet.DefaultValueEntry("dock_controller", "time_zone", "''"));
    }
}
