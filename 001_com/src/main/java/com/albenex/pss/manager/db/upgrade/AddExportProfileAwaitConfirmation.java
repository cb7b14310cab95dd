/*
 * Adds an await_confirmation column to export_profile, defaulting to false for every existing
 * profile.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileAwaitConfirmation extends SimpleUpgrader {
  public AddExportProfileAwaitConfirmation() {
    super(new DefaultValueEntry("export_profile", "await_confirmation", false));
  }
}
