/*
 * Restructures the key_ table so its basestation column gets null instead of a new name. Every
 * other column, in key_ or any other table, keeps the base class's answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveBasestationKeys extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "key_", "basestation")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
	return super.namesOfRestructuredTables("key_");
    }

}
