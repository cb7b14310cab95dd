/*
 * Hands SimpleUpgrader a single entry giving the multi column of export_recording_video_file a
 * default of false, with no upgrade hooks overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportRecordingVideoFileMulti extends SimpleUpgrader {

    public AddExportRecordingVideoFileMulti() {
        super(new DefaultValueSet.DefaultValueEntry("export_recording_video_file", "multi", false));
    }
}
