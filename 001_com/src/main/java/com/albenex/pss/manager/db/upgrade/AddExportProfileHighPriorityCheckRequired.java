/*
 * Adds high_priority_check_required to export_profile, defaulting to false for all existing
 * profiles.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileHighPriorityCheckRequired extends SimpleUpgrader {
  public AddExportProfileHighPriorityCheckRequired() {
    super(new DefaultValueEntry("export_profile", "high_priority_check_required", false));
  }
}
