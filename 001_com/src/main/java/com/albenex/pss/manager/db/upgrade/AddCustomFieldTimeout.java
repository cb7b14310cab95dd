/*
 * Adds a timeout column to custom_field whose default is null, so existing rows carry no value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldTimeout extends SimpleUpgrader {
  public AddCustomFieldTimeout() {
    super(new DefaultValueEntry("custom_field", "timeout", null));
  }
}
