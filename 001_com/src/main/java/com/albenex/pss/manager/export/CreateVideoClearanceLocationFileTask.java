/*
 * Supplies the clearance-location file task with the geo-fix entries of one video file, looked up
 * through the database of the thread's Hibernate context.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;
import java.util.List;

public class CreateVideoClearanceLocationFileTask extends CreateClearanceLocationFileTask {
    private VideoFile videoFile;

    protected CreateVideoClearanceLocationFileTask(ExportTaskHelper helper, Date startTime, VideoFile videoFile) {
        super(helper, startTime);
        this.videoFile = videoFile;
    }

    @Override
    protected List<GeoFixEntry> getEntries(PssHibernateThreadContext ctxt) {
        // The video file, not the start time passed to the constructor, selects the entries; the
        // start time only reaches the parent, and the inherited margin is boxed to a Long for the
        // finder.
        return ctxt.db.geoFixEntries.find(videoFile, Long.valueOf(GPS_ENTRIES_MARGIN));
    }
}
