/*
 * Restructures export_job so that cc_vault_ids gets null instead of a new name, and lists
 * ccvault_config and ccvault_sync_status as removed objects. After the upgrade it resets
 * settings.auto_file_export_mode for modes beyond MIDDLEWARE_EXPORT.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class RemoveCcPatrolCcVaultIntegration extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "export_job", "cc_vault_ids")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
	return super.namesOfRestructuredTables("export_job");
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
	return super.namesOfRemovedObjects("ccvault_config", "ccvault_sync_status");
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
	// The comparison uses enum ordinals, so any mode declared after MIDDLEWARE_EXPORT in
	// Settings.AutoExportMode is reset to the ordinal of NONE. Reordering that enum changes which
	// rows match and what value they receive.
	sql.addExecute("update settings set auto_file_export_mode = " + Settings.AutoExportMode.NONE.ordinal() + " where auto_file_export_mode > " + Settings.AutoExportMode.MIDDLEWARE_EXPORT.ordinal());
        super.doPostUpgradeOperations(sql);
    }
}
