/*
 * Turns the call_id column of crs_import_progress into a string column, and restructures that
 * table so the new type is applied.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class ChangeCRSCallIdToString extends AbstractUpgrader {

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {

		if (column.namesMatch(table, "crs_import_progress", "call_id")) {
			// On SQL Server the column becomes nvarchar(255); every other database type gets the
			// AlteredColumnType.Text form.
			if (DatabaseType.get() == DatabaseType.SQLSERVER) {
				return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(255)", null);
			}
			return new AlteredColumnType.Text(table, column);
		}

		return super.getAlteredColumnType(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("crs_import_progress");
	}

	/**
	 * Declares no members, so it inherits all its behaviour from AbstractUpgrader unchanged.
	 */
	public static class Fix extends AbstractUpgrader {
	}

}
