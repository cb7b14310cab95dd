/*
 * Adds four columns with false or null defaults: event tag and event category flags and an input
 * type on custom_field, plus an installation flag for default event category fields.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldEventTagProperties extends SimpleUpgrader {
  public AddCustomFieldEventTagProperties() {
    super(
      new DefaultValueEntry("custom_field", "is_event_tag", false),
      new DefaultValueEntry("custom_field", "is_event_category", false),
      new DefaultValueEntry("custom_field", "input_type", null),
      new DefaultValueEntry("installation_flags", "add_default_event_category_fields", false));
  }
}
