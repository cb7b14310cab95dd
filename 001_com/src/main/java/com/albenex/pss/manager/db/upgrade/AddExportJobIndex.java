/*
 * Adds no columns and only reports export_job as a reindexed table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddExportJobIndex extends AbstractUpgrader {

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("export_job");
  }

}
