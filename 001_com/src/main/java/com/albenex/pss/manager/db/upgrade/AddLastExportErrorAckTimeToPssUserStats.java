/*
 * Adds pss_user_stats.last_export_error_ack_time with the quoted literal '2000-01-01' as its
 * default, then overwrites it on every row with the value of D.now() before the superclass's
 * post-upgrade operations run.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddLastExportErrorAckTimeToPssUserStats extends SimpleUpgrader {

    public AddLastExportErrorAckTimeToPssUserStats() {
        super(
                new DefaultValueSet.DefaultValueEntry("pss_user_stats", "last_export_error_ack_time", "'2000-01-01'")
        );
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        sql.addExecute("update pss_user_stats set last_export_error_ack_time = " + D.now());
        super.doPostUpgradeOperations(sql);
    }
}
