/*
 * After the upgrade, shifts audit_log event types 377 to 380 up by 15, to 392 to 395, then runs
 * the superclass's post-upgrade operations.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class FixRenumberedRcmpAuditEventTypes extends AbstractUpgrader
{
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        sql.addExecute("update audit_log set event_type = event_type + 15 where event_type in (377,378,379,380)");
        super.doPostUpgradeOperations(sql);
    }
}
