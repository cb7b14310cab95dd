/*
 * Restructures the settings table, renaming its shutdown_on_done column to shutdown_when_charged
 * and giving that column the D._false() default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ChangeSettingsShutdownOnDoneColumnName extends AbstractUpgrader {

	/**
	 * Only settings.shutdown_when_charged gets this default; every other column falls through to
	 * the base upgrader.
	 */
	@Override
	public String getNewColumnDefault(Table table, Column column) {

		if (column.namesMatch(table, "settings", "shutdown_when_charged")) {
			return D._false();
		}

		return super.getNewColumnDefault(table, column);
	}

	@Override
	public String getRenamedColumnName(Table table, Column column) {

		if (column.namesMatch(table, "settings", "shutdown_on_done")) {
			return "shutdown_when_charged";
		}

		return super.getRenamedColumnName(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return super.namesOfRestructuredTables("settings");
	}

}
