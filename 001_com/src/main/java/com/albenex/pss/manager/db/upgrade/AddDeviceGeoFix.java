/*
 * Adds a geo_fix column to the device table with a null default for existing devices.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceGeoFix extends SimpleUpgrader {
  public AddDeviceGeoFix() {
    super(new DefaultValueEntry("device", "geo_fix", null));
  }
}
