/*
 * Gives settings three threshold-enabled flags that default to false, then sets each flag only on
 * rows whose matching threshold column is not null, so rows that already have a threshold end up
 * with that flag set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddFileSpaceThresholdsEnabled extends SimpleUpgrader {
    public AddFileSpaceThresholdsEnabled() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "file_space_footage_threshold_enabled", false),
                new DefaultValueSet.DefaultValueEntry("settings", "file_space_export_threshold_enabled", false),
                new DefaultValueSet.DefaultValueEntry("settings", "file_space_backup_threshold_enabled", false)
        );
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // The three updates are added before the superclass post-upgrade operations, each using
        // the value of D._true(); every flag is paired with its own threshold, so a row with a
        // null backup threshold keeps file_space_backup_threshold_enabled at false.
        sql.addExecute("update settings set file_space_footage_threshold_enabled = " + D._true() + " where file_space_footage_threshold is not null");
        sql.addExecute("update settings set file_space_export_threshold_enabled = " + D._true() + " where file_space_export_threshold is not null");
        sql.addExecute("update settings set file_space_backup_threshold_enabled = " + D._true() + " where file_space_backup_threshold is not null");
        super.doPostUpgradeOperations(sql);
    }
}
