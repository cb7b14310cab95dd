/*
 * Adds download_oldest_files_first to settings with a false default, then overwrites it from the
 * download.oldestFirst property during post-upgrade operations. The column default covers the
 * structural change, and the update carries over any configured value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.InitSettingsConfig;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddDownloadOldestFilesFirst extends SimpleUpgrader {
  public AddDownloadOldestFilesFirst() {
    super(new DefaultValueEntry("settings", "download_oldest_files_first", false));
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // A fresh InitSettingsConfig is built on each call; no config object is shared with other
    // upgraders.
    InitSettingsConfig properties = new InitSettingsConfig();
    // If the download.oldestFirst property is absent, false is used, which matches the column
    // default.
    boolean downloadOldestFirst = properties.getProperty("download.oldestFirst", false);
    // The update has no where clause, so every settings row gets the configured value; it is added
    // before the superclass's post-upgrade steps.
    sql.addExecute("update settings set download_oldest_files_first = " + D.boolValue(downloadOldestFirst));
    super.doPostUpgradeOperations(sql);
  }

}
