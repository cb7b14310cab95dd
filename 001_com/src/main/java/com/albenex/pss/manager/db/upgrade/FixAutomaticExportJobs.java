/*
 * Before the upgrade, sets automatic to true on export jobs that have an export_recording_id and
 * whose export profile is one of four CC evidence types.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class FixAutomaticExportJobs extends AbstractUpgrader
{
    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException
    {
        // The profile type column is compared against enum ordinals built into the SQL, so
        // reordering ExportProfileType would change the values matched; the update joins
        // export_profile with an update-from clause.
        sql.addExecute(
        "update export_job set automatic = " + D._true() + " " +
        "from export_profile ep " +
        "where ep.id = export_profile_id " +
        "and export_recording_id is not null " +
        "and ep.type in (" +
        ExportProfileType.CC_EVIDENCE_EVENT.ordinal() + "," +
        ExportProfileType.CC_EVIDENCE_FILE.ordinal() + "," +
        ExportProfileType.CC_EVIDENCE_METADATA_UPDATE.ordinal() + "," +
        ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE.ordinal() + ")");

        super.doPreUpgradeOperations(sql);
    }
}
