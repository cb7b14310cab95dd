/*
 * Registers a single default, D._false(), for video_file.routine_recording and leaves every other
 * upgrade hook to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRoutineRecordingColumnToVideoFile extends SimpleUpgrader {
    public AddRoutineRecordingColumnToVideoFile() {
        super(new DefaultValueSet.DefaultValueEntry("video_file", "routine_recording", D._false()));
    }
}
