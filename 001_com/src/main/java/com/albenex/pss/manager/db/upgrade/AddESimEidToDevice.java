/*
 * Adds an esim_eid column to device whose default is a quoted SQL text literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddESimEidToDevice extends SimpleUpgrader {
  public AddESimEidToDevice() {
    super(new DefaultValueEntry("device", "esim_eid", "''"));
  }
}
