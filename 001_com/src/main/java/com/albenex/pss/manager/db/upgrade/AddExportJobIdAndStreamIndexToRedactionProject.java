/*
 * Adds export_job_id and audio_stream_index to redaction_project, both with null defaults, so
 * existing projects start with no export job or stream index.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportJobIdAndStreamIndexToRedactionProject extends SimpleUpgrader {
  public AddExportJobIdAndStreamIndexToRedactionProject() {
    super(
      new DefaultValueEntry("redaction_project", "export_job_id", null),
      new DefaultValueEntry("redaction_project", "audio_stream_index", null));
  }
}
