/*
 * Restructures settings so that download_protocol gets null instead of a new name. Every other
 * column, in settings or elsewhere, keeps the base class's answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveDownloadProtocolFromSettings extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
	if (column.namesMatch(table, "settings", "download_protocol")) {
	    return null;
	} else {
	    return super.getRenamedColumnName(table, column);
	}
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
	return namesOfRestructuredTables("settings");
    }
}
