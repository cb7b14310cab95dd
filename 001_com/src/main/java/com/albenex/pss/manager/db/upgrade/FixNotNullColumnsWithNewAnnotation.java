/*
 * Lists ten tables whose constraints the schema upgrade rebuilds. Only on SQL Server, it also
 * names five tables to reindex; every other database type uses the superclass's no-argument
 * namesOfReindexedTables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;

public class FixNotNullColumnsWithNewAnnotation extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfReconstrainedTables()
    {
         return namesOfReconstrainedTables(
                 "video_file_digest",
                 "wifi_profile_network",
                 "export_recording_video_file",
                 "incident_share",
                 "pss_user_wifi_networks",
                 "export_job_upload_files",
                 "asset_file_digest",
                 "certificate_type_mapping",
                 "video_file_share",
                 "export_job_export_files");
    }

    @Override
    public String[] getNamesOfReindexedTables()
    {
        // The database type is checked each time this method runs, so the same upgrader gives a
        // different reindex list on SQL Server than elsewhere.
        if (DatabaseType.get() == DatabaseType.SQLSERVER)
        {
            return namesOfReindexedTables("settings", "certificate","device_image","language_pack","computer_analysis_job");
        }
        else
            return super.namesOfReindexedTables();
    }
}
