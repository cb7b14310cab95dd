/*
 * Writes location metadata for a clearance export as a JSON file. Subclasses choose which
 * GeoFixEntry rows to read inside a read-only context. Non-empty results are converted to
 * coordinates relative to startTime and serialized as UTF-8. When no entries are found, no file is
 * written.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class CreateClearanceLocationFileTask extends ExportTask
{
  /**
   * The margin is in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
   */
  public static final long GPS_ENTRIES_MARGIN = 5 * 60 * 1000;

  private ExportTempFile file;
  private Date startTime;

  protected CreateClearanceLocationFileTask(ExportTaskHelper helper, Date startTime)
  {
    super(helper);
    this.startTime = startTime;
    file = new ExportTempFile(this, false, "clearance location metadata", 1000, false);
    addProgressStep("Generate location metadata", 100);
  }

  protected void doRun() throws Throwable
  {
    try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
    {
      List<GeoFixEntry> entries = getEntries(ctxt);
      // An empty list leaves the temp file unwritten, and the context is still closed by the try
      // block.
      if (!entries.isEmpty())
      {
        File tmpFile = file.getTargetFile("video_location", ".json");
        GenetecVideoLocationCoords coords = GenetecVideoLocationCoords.fromGeoLocationEntries(entries, startTime);
        try (FileOutputStream outputStream = new FileOutputStream(tmpFile))
        {
          IOUtils.write(MetadataGsonBuilder.createSimpleGson().toJson(coords), outputStream, "UTF-8");
        }
      }
    }
  }

  public ExportTempFile getOutput()
  {
    return file;
  }

  abstract List<GeoFixEntry> getEntries(PssHibernateThreadContext ctxt);
}
