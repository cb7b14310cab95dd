/*
 * Restructures settings so that par_group_key gets null instead of a new name. Every other column,
 * in settings or any other table, is left to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveParGroupKeyFromSettings extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "par_group_key")) {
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
