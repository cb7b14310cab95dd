/*
 * Restructures the settings and installation_flags tables and renames
 * settings.device_security_admin_password_hash to device_security_admin_password_encrypted. It
 * supplies defaults: an empty string for that encrypted column, and D.boolValue(false) for
 * installation_flags.store_encrypted_vehicle_admin_password.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ConvertVehicleAdminPasswordHashToFull extends AbstractUpgrader {

	@Override
	public String getNewColumnDefault(Table table, Column column) {

		if (column.namesMatch(table, "settings", "device_security_admin_password_encrypted")) {
			return "''";
		}
		else if (column.namesMatch(table, "installation_flags", "store_encrypted_vehicle_admin_password")) {
			return D.boolValue(false);
		}
		return super.getNewColumnDefault(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("settings", "installation_flags");
	}

	/**
	 * Only this one settings column is renamed; all other columns go through the base
	 * implementation.
	 */
	@Override
	public String getRenamedColumnName(Table table, Column column) {
		if (column.namesMatch(table, "settings", "device_security_admin_password_hash")) {
			return "device_security_admin_password_encrypted";
		}
		return super.getRenamedColumnName(table, column);
	}

}
