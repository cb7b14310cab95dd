/*
 * Adds the add_default_vehicle_role column to installation_flags, defaulting to false for existing
 * rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultVehicleRoleInstallationFlag extends SimpleUpgrader {
  public AddDefaultVehicleRoleInstallationFlag() {
    super(new DefaultValueEntry("installation_flags", "add_default_vehicle_role", false));
  }
}
