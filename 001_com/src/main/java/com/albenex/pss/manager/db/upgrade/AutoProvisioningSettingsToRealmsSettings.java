package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AutoProvisioningSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AutoProvisioningSettingsToRealmsSettings extends AbstractUpgrader {

	/**
	 * Stays null when settings has no row, and then the post-upgrade step does nothing.
	 */
	private RealmsSettings existingRealmsSettings;

	private AutoProvisioningSettings existingAutoProvisioningSettings;

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {

		Table oldSettings = oldSchema.getTables().get("settings");
		boolean hasOldColumn = oldSettings != null && oldSettings.findColumn("auto_provisioning_settings") != null;

		sql.addQuery("select realms_settings" + (hasOldColumn ? ", auto_provisioning_settings" : "") + " from settings", rs -> {
			if (rs.next()) {
				existingRealmsSettings = MetadataGsonBuilder.createSimpleGson().fromJson(rs.getString(1), RealmsSettings.class);
				if (hasOldColumn) {
					existingAutoProvisioningSettings = MetadataGsonBuilder.createSimpleGson().fromJson(rs.getString(2), AutoProvisioningSettings.class);
				}
			}
		});

		super.doPreUpgradeOperations(sql);
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {

		// Only fills in auto-provisioning settings (from the old column, else defaults) when the realms
		// JSON lacks them, so values already present are not overwritten.
		if (existingRealmsSettings != null && existingRealmsSettings.autoProvisioningSettings == null) {
			existingRealmsSettings.autoProvisioningSettings = existingAutoProvisioningSettings != null
					? existingAutoProvisioningSettings : AutoProvisioningSettings.getDefault();

			var stmt = sql.addPreparedExecute("update settings set realms_settings = ?");

			stmt.setString(1, MetadataGsonBuilder.createSimpleGson().toJson(existingRealmsSettings));
		}

		super.doPostUpgradeOperations(sql);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {

		Table oldSettings = oldSchema.getTables().get("settings");

		// Skips the restructure when the old column is already gone, so the upgrade can run on a
		// schema that no longer has it.
		if (oldSettings != null && oldSettings.findColumn("auto_provisioning_settings") != null) {
			// the old column still exists, so the settings table must be restructured to drop it
			return namesOfRestructuredTables("settings");
		}

		return super.namesOfRestructuredTables();
	}

	@Override
	public String getRenamedColumnName(Table table, Column column) {

		if (column.namesMatch(table, "settings", "auto_provisioning_settings")) {
			// this column is no longer on the settings table so just return null to restructure
			return null;
		}

		return super.getRenamedColumnName(table, column);
	}
}
