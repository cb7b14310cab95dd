/*
 * Supplies the NMEA file task with the position fixes for one incident clip. It uses the same
 * five-minute margin as the clearance location file, so both outputs cover the same fixes.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.List;

public class CreateClipNmeaFileTask extends CreateNmeaFileTask
{
  private IncidentVideoClip clip;

  public CreateClipNmeaFileTask(ExportTaskHelper helper, IncidentVideoClip clip)
  {
    super(helper);
    this.clip = clip;
  }

  @Override
  protected List<GeoFixEntry> getEntries(PssHibernateThreadContext ctxt)
  {
    return ctxt.db.geoFixEntries.find(clip, CreateClearanceLocationFileTask.GPS_ENTRIES_MARGIN);
  }
}
