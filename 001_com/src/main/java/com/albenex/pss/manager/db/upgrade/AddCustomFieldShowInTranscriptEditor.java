/*
 * Adds show_in_transcript_editor to custom_field, defaulting to false so each existing field row
 * starts with the flag off.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldShowInTranscriptEditor extends SimpleUpgrader {
  public AddCustomFieldShowInTranscriptEditor() {
    super(new DefaultValueEntry("custom_field", "show_in_transcript_editor", false));
  }
}
