/*
 * Adds defaults for two new columns: false for settings.vds_replicate_vehicle_network_profiles and
 * the SQL literal '' for configuration.vehicle_network_profiles_hash.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class MakeVehicleNetworkProfilesReplicatable extends SimpleUpgrader {
  public MakeVehicleNetworkProfilesReplicatable() {
    super(
        new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_vehicle_network_profiles", D._false()),
        new DefaultValueSet.DefaultValueEntry("configuration", "vehicle_network_profiles_hash", "''"));
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    super.doPostUpgradeOperations(sql);
    // Runs after super so the new column exists, then copies each row's
    // vds_replicate_device_profiles into it.
    sql.addExecute("update settings set vds_replicate_vehicle_network_profiles = vds_replicate_device_profiles");
  }
}
