/*
 * Restructures asset_file so that its idx column gets null instead of a new name. Every other
 * column, in asset_file or elsewhere, keeps the base class's answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveOrderFromVideoAssets extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "asset_file", "idx")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
	return super.namesOfRestructuredTables("asset_file");
    }

}
