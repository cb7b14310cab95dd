/*
 * After the upgrade, shifts audit_log event types 428 and 429 up by 14, to 442 and 443, then runs
 * the superclass's post-upgrade operations.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class FixRenumberedGardaAuditEventTypes extends AbstractUpgrader
{
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        sql.addExecute("update audit_log set event_type = event_type + 14 where event_type in (428,429)");
        super.doPostUpgradeOperations(sql);
    }
}
