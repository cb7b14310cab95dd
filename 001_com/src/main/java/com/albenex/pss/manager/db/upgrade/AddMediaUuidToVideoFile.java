/*
 * Registers video_file.media_uuid with a null default; no upgrade hooks are overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMediaUuidToVideoFile extends SimpleUpgrader {

    public AddMediaUuidToVideoFile() {
        super(new DefaultValueSet.DefaultValueEntry("video_file", "media_uuid", null));
    }
}
