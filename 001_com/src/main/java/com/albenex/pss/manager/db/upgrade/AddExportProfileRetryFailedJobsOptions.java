/*
 * Adds three retry options to export_profile: an auto-retry flag from D._false(), at most 5 failed
 * retries, and a 30 second retry delay.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileRetryFailedJobsOptions extends SimpleUpgrader {
  public AddExportProfileRetryFailedJobsOptions() {
    super(
      new DefaultValueEntry("export_profile", "auto_retry_failed_jobs", D._false()),
      new DefaultValueEntry("export_profile", "max_failed_retries", 5l),
      new DefaultValueEntry("export_profile", "retry_delay_seconds", 30l));
  }
}
