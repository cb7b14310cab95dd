/*
 * Restructures settings so that the three columns in DROPPED_IVR_SETTINGS_COLUMNS get null instead
 * of new names. It also lists ivr_recording, ivr_recording_video_file and ivr_recording_property
 * as removed objects.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveIvr extends AbstractUpgrader {

    
    private static final String[] DROPPED_IVR_SETTINGS_COLUMNS = new String[] {
            "cc_patrol_in_car_config",
            "cc_patrol_vault_config",
            "ivr_config"
        };
    
    @Override
    public String[] getNamesOfRestructuredTables() {
	return super.namesOfRestructuredTables("settings");
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
	return super.namesOfRemovedObjects("ivr_recording", "ivr_recording_video_file", "ivr_recording_property");
    }
    
    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Only settings columns match here. A column with one of these names in another table
        // falls through to the base class.
        for (String dc : RemoveIvr.DROPPED_IVR_SETTINGS_COLUMNS) {
            if (column.namesMatch(table, "settings", dc)) {
        	return null;
            }
        }
        return super.getRenamedColumnName(table, column);
    }
}
