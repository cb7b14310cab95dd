/*
 * Adds settings.incident_retention_report_id with a null default, reports settings as
 * reconstrained on every database, and as reindexed only when DatabaseType.get() returns
 * SQLSERVER.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentRetentionScheduledReportToDeletionSettings extends SimpleUpgrader {

    public AddIncidentRetentionScheduledReportToDeletionSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "incident_retention_report_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("settings");
    }

    @Override
    public String[] getNamesOfReindexedTables() {
        if (DatabaseType.get() == DatabaseType.SQLSERVER) {
            // on SQL Server the settings table is reindexed as well
            return namesOfReindexedTables("settings");
        } else {
            // Any other database type falls back to the superclass's list of reindexed tables, so
            // there settings is reconstrained but not reindexed by this class.
            return super.getNamesOfReindexedTables();
        }
    }
}
