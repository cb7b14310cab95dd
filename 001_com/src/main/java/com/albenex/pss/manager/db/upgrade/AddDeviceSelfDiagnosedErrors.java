/*
 * Adds a self_diagnosed_errors column to the device table, null by default for existing devices.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceSelfDiagnosedErrors extends SimpleUpgrader {
  public AddDeviceSelfDiagnosedErrors() {
    super(new DefaultValueEntry("device", "self_diagnosed_errors", null));
  }
}
