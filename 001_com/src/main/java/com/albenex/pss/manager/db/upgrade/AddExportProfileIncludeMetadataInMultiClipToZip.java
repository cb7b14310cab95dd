/*
 * Adds include_metadata_in_multi_clip_to_zip to export_profile, with its default taken from
 * D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileIncludeMetadataInMultiClipToZip extends SimpleUpgrader {
  public AddExportProfileIncludeMetadataInMultiClipToZip() {
    super(new DefaultValueEntry("export_profile", "include_metadata_in_multi_clip_to_zip", D._false()));
  }
}
