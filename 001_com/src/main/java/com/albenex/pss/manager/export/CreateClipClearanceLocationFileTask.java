/*
 * Supplies the clearance location task with the position fixes for one incident clip, widened by
 * the shared five-minute margin.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.Date;
import java.util.List;

public class CreateClipClearanceLocationFileTask extends CreateClearanceLocationFileTask
{
  private IncidentVideoClip clip;

  protected CreateClipClearanceLocationFileTask(ExportTaskHelper helper, Date startTime, IncidentVideoClip clip)
  {
    super(helper, startTime);
    this.clip = clip;
  }

  @Override
  protected List<GeoFixEntry> getEntries(PssHibernateThreadContext ctxt)
  {
    // The margin is passed to the clip lookup unchanged, in milliseconds.
    return ctxt.db.geoFixEntries.find(clip, GPS_ENTRIES_MARGIN);
  }
}
