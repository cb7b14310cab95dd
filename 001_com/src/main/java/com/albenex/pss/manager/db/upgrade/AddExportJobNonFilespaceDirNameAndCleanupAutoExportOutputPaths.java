package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddExportJobNonFilespaceDirNameAndCleanupAutoExportOutputPaths extends SimpleUpgrader {
  public AddExportJobNonFilespaceDirNameAndCleanupAutoExportOutputPaths() {
    super(new DefaultValueEntry("export_job", "non_filespace_dir_name", null));
  }

  /**
   * Gives no new name for the export_job output_name and output_path columns.
   *
   * @param table Table that column belongs to.
   * @param column Column being upgraded.
   *
   * @return null for the export_job output_name and output_path columns, otherwise the superclass's result.
   */
  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Returning null means neither column is carried over under a new name, while every other
    // column keeps the superclass's rename handling.
    return column.namesMatch(table, "export_job", "output_name") || column.namesMatch(table, "export_job", "output_path") ? null
      : super.getRenamedColumnName(table, column);
  }

}
