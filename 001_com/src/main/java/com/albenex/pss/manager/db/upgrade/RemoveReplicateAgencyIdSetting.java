/*
 * Gives settings.vds_replicate_agency_id null instead of a new name, and restructures settings
 * only when the old schema still has that column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveReplicateAgencyIdSetting extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
	if (column.namesMatch(table, "settings", "vds_replicate_agency_id")) {
	    return null;
	} else {
	    return super.getRenamedColumnName(table, column);
	}
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
	// If settings is absent from the old schema or lacks vds_replicate_agency_id, no table names
	// are passed, so settings is not listed for restructuring.
	Table oldSettings = this.oldSchema.getTables().get("settings");
	if (oldSettings != null && oldSettings.findColumn("vds_replicate_agency_id") != null) {
	    return super.namesOfRestructuredTables("settings");
	}
	return super.namesOfRestructuredTables();
    }
}
