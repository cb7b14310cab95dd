/*
 * Adds default_device_profile to settings, starting existing rows at the VB_400 family.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultDeviceProfileToSettings extends SimpleUpgrader {
  public AddDefaultDeviceProfileToSettings() {
    // The value is VB_400's ordinal, so it depends on that constant's position within
    // DeviceProfileFamily.
    super(new DefaultValueEntry("settings", "default_device_profile", DeviceProfileFamily.VB_400.ordinal()));
  }
}
