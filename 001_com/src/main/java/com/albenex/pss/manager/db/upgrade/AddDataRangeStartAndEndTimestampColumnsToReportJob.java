package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Adds the start and end times of the report's data range to the report job table, both defaulting to null.
 */
public class AddDataRangeStartAndEndTimestampColumnsToReportJob extends SimpleUpgrader {
  /**
   * Shared by both entries so that both columns go to the same table.
   */
  private static final String REPORT_JOB_TABLE = "report_job";

  public AddDataRangeStartAndEndTimestampColumnsToReportJob() {
    super(new DefaultValueEntry(REPORT_JOB_TABLE, "data_range_start", null), new DefaultValueEntry(REPORT_JOB_TABLE, "data_range_end", null));
  }
}
