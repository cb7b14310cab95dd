/*
 * Declares two default-value entries for export_profile, multi_clip_to_zip with false and
 * multi_clip_to_zip_template with null, and hands both to the SimpleUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMultiClipToZipToExportProfile extends SimpleUpgrader {
    public AddMultiClipToZipToExportProfile() {
        super(new DefaultValueSet.DefaultValueEntry("export_profile", "multi_clip_to_zip", false),
              new DefaultValueSet.DefaultValueEntry("export_profile", "multi_clip_to_zip_template", null));
    }
}
