/*
 * Gives incident_video_clip two stream index columns, audio_stream_index and video_stream_index,
 * each with a default of the long value 0.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentVideoClipStreamIndices extends SimpleUpgrader {

    public AddIncidentVideoClipStreamIndices() {
        super(
                new DefaultValueSet.DefaultValueEntry("incident_video_clip", "audio_stream_index", 0L),
                new DefaultValueSet.DefaultValueEntry("incident_video_clip", "video_stream_index", 0L));
    }
}
