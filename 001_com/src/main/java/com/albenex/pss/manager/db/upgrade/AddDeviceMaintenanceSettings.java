/*
 * Adds one installation flag and three settings columns for device maintenance: a docked toggle, a
 * scheduled toggle and the scheduled hour.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceMaintenanceSettings extends SimpleUpgrader {
  public AddDeviceMaintenanceSettings() {
    // The hour defaults to the long value 2, while the boolean defaults come from D._false() and
    // D._true() rather than Java literals.
    super(new DefaultValueEntry("installation_flags", "moved_device_maintenance_properties", D._false()),
          new DefaultValueEntry("settings", "device_maintenance_docked_enabled", D._true()),
          new DefaultValueEntry("settings", "device_scheduled_maintenance_enabled", D._true()),
          new DefaultValueEntry("settings", "device_scheduled_maintenance_hour", 2l));
  }
}
