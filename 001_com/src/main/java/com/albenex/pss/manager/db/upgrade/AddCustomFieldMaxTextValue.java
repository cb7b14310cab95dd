/*
 * Adds two custom_field limits: max_length with a null default and max_items defaulting to 20.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldMaxTextValue extends SimpleUpgrader {
  public AddCustomFieldMaxTextValue() {
    // The trailing lowercase l makes 20 a long literal, not an int.
    super(
      new DefaultValueEntry("custom_field", "max_length", null),
      new DefaultValueEntry("custom_field", "max_items", 20l));
  }
}
