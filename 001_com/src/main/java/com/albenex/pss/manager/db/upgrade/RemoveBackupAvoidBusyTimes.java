/*
 * Restructures settings so that backup_avoid_busy_times gets null instead of a new name, while
 * every other column, in settings or elsewhere, is left to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveBackupAvoidBusyTimes extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "backup_avoid_busy_times")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return super.namesOfRestructuredTables("settings");
    }

}
