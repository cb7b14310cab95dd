/*
 * Adds export_recording and export_recording_video_file as new objects and a nullable
 * export_recording_id column on export_job. It also reports export_job as reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportRecording extends SimpleUpgrader {
  /**
   * export_job is named here because it gains the new export_recording_id column.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("export_job");
  }

  /**
   * These two names are reported as added objects; the constructor only supplies defaults for the
   * new export_job column.
   */
  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("export_recording", "export_recording_video_file");
  }

  public AddExportRecording() {
    super(new DefaultValueEntry("export_job", "export_recording_id", null));
  }
}
