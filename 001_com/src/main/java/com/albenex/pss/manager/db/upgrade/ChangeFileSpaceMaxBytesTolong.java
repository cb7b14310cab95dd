/*
 * Sets null file_space.max_bytes values to 0 and then reconstrains the file_space table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class ChangeFileSpaceMaxBytesTolong extends AbstractUpgrader {

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		// Runs before the base pre-upgrade step, so no null max_bytes value is left when
		// file_space is reconstrained.
		sql.addExecute("update file_space set max_bytes = 0 where max_bytes is null");
		super.doPreUpgradeOperations(sql);
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("file_space");
	}
}
