/*
 * Restructures device_profile so that muted_alarm_beep and muted_alarm_vibrate get null instead of
 * new names. All other columns, in any table, are left to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveDeviceProfileAudioMutedAlarmColumns extends AbstractUpgrader {

    @Override
    public String[] getNamesOfRestructuredTables() {
	return super.namesOfRestructuredTables("device_profile");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
	if (column.namesMatch(table, "device_profile", "muted_alarm_beep") || column.namesMatch(table, "device_profile", "muted_alarm_vibrate")) {
	    return null;
	}
	return super.getRenamedColumnName(table, column);
    }
}
