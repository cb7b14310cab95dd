/*
 * Adds device_security_admin_password_hash to settings, with its default given as a quoted SQL
 * text literal rather than null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceSecuritySettings extends SimpleUpgrader {
  public AddDeviceSecuritySettings() {
    super(new DefaultValueEntry("settings", "device_security_admin_password_hash", "''"));
  }
}
