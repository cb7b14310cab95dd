/*
 * Adds two export_job columns: retry_after_time_stamp with a null default and failed_retry_count
 * starting at the long value 0 for existing jobs.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportJobRetryFailedJobs extends SimpleUpgrader {
  public AddExportJobRetryFailedJobs() {
    super(
      new DefaultValueEntry("export_job", "retry_after_time_stamp", null),
      new DefaultValueEntry("export_job", "failed_retry_count", 0l));
  }
}
