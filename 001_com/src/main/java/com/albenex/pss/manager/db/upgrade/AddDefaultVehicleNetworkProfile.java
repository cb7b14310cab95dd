/*
 * Adds a default_vehicle_network_profile_id column with a null default to settings, and names
 * settings as a reconstrained table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultVehicleNetworkProfile extends SimpleUpgrader {
  public AddDefaultVehicleNetworkProfile() {
    super(new DefaultValueEntry("settings", "default_vehicle_network_profile_id", null));
  }

  /**
   * Names settings, the table that gains the new profile id column, as the only reconstrained
   * table for this upgrade.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("settings");
  }
}
