/*
 * Adds last_redaction_error_ack_time to pss_user_stats with a fixed date literal as its default,
 * then sets every existing row to D.now() after the upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddErrorRedactionProjectAckTimeToUserStats extends SimpleUpgrader {
  public AddErrorRedactionProjectAckTimeToUserStats() {
    // The date literal includes its SQL quotes and serves only as the column default.
    super(new DefaultValueEntry("pss_user_stats", "last_redaction_error_ack_time", "'2000-01-01'"));
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // The update has no where clause, so it replaces the default in all user stats rows, before
    // the superclass's post-upgrade steps run.
    sql.addExecute("update pss_user_stats set last_redaction_error_ack_time = " + D.now());
    super.doPostUpgradeOperations(sql);
  }
}
