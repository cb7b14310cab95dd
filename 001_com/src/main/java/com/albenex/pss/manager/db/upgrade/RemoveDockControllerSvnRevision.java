/*
 * Restructures dock_controller so that its svn_revision column gets null instead of a new name.
 * Every other column, in any table, is passed to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveDockControllerSvnRevision extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "dock_controller", "svn_revision")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("dock_controller");
    }
}
