/*
 * Adds the add_offload_defaults_custom_media_field column to installation_flags, with a default
 * taken from D._false() rather than a Java boolean literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultOffloadDefaultsCustomField extends SimpleUpgrader {
  public AddDefaultOffloadDefaultsCustomField() {
    super(new DefaultValueEntry("installation_flags", "add_offload_defaults_custom_media_field", D._false()));
  }
}
