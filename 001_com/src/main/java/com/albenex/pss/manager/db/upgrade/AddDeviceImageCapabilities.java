/*
 * Adds capabilities and required_capabilities columns to device_image, both null by default, so
 * existing images start with neither set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceImageCapabilities extends SimpleUpgrader {
  public AddDeviceImageCapabilities() {
    super(new DefaultValueEntry("device_image", "capabilities", null), new DefaultValueEntry("device_image", "required_capabilities", null));
  }
}
