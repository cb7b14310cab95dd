/*
 * Adds device_profile_id and vehicle_network_profile_id to device, both null by default, and names
 * device as reconstrained because both new columns live there.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceAndVehicleNetworkProfilesToDevice extends SimpleUpgrader {

  public AddDeviceAndVehicleNetworkProfilesToDevice() {
    super(new DefaultValueEntry("device", "device_profile_id", null),
          new DefaultValueEntry("device", "vehicle_network_profile_id", null));
  }

  /**
   * Only device is named, matching the one table that the constructor changes.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("device");
  }
}
