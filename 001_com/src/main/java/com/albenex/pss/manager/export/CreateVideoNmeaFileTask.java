/*
 * Feeds the NMEA file task the geo-fix entries recorded for one video file, queried with the GPS
 * entry margin inherited from the parent task.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;

import java.util.List;

public class CreateVideoNmeaFileTask extends CreateNmeaFileTask {
    private VideoFile vf;

    public CreateVideoNmeaFileTask(ExportTaskHelper helper, VideoFile vf) {
        super(helper);
        this.vf = vf;
    }

    @Override
    protected List<GeoFixEntry> getEntries(PssHibernateThreadContext ctxt) {
        // The entries are fetched on each call to getEntries.
        return ctxt.db.geoFixEntries.find(vf, Long.valueOf(GPS_ENTRIES_MARGIN));
    }
}
