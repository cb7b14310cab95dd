/*
 * Adds a type column to custom_field_validator so that existing validators default to the PATTERN
 * type.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.custom_fields.CustomFieldValidatorType;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldValidatorType extends SimpleUpgrader {
  public AddCustomFieldValidatorType() {
    // The default is the enum's ordinal, so reordering CustomFieldValidatorType constants would
    // change which type existing rows map to.
    super(new DefaultValueEntry("custom_field_validator", "type", CustomFieldValidatorType.PATTERN.ordinal()));
  }
}
