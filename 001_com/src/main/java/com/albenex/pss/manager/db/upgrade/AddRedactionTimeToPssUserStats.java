/*
 * Gives two pss_user_stats time columns a fixed default of '2000-01-01'. The post-upgrade hook
 * then overwrites both columns on every row with the D.now() expression.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddRedactionTimeToPssUserStats extends SimpleUpgrader {
    public AddRedactionTimeToPssUserStats() {
        super(new DefaultValueSet.DefaultValueEntry("pss_user_stats", "last_redaction_ack_time", "'2000-01-01'"),
              new DefaultValueSet.DefaultValueEntry("pss_user_stats", "last_redaction_change_time", "'2000-01-01'"));
    }

    @Override
    public void doPostUpgradeOperations(final Sql sql) throws SQLException {
        // Both updates are queued before the base post-upgrade hook runs. Neither has a WHERE
        // clause, so every row is changed.
        sql.addExecute("update pss_user_stats set last_redaction_ack_time = " + D.now());
        sql.addExecute("update pss_user_stats set last_redaction_change_time = " + D.now());
        super.doPostUpgradeOperations(sql);
    }
}
