/*
 * Moves the deletion settings held in separate settings columns into one JSON value in
 * settings.deletion_policy. doPreUpgradeOperations queues a query that reads the nineteen
 * DROPPED_COLUMNS into instance fields. doPostUpgradeOperations builds a DeletionPolicy from those
 * fields, serializes it with the simple Gson from MetadataGsonBuilder and writes it to the
 * settings table. settings is reported as restructured, the deletion_policy column gets a JSON
 * default, and getRenamedColumnName answers null for each listed old column. The fields are the
 * only link between the two phases, so the query handler must run before the post-upgrade step
 * reads them.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;

import java.sql.SQLException;
import java.util.Arrays;

public class RefactorDeletionPolicy extends AbstractUpgrader {

    /**
     * The following values hold the values that were previously stored
     * on the settings table.
     */
    public static final String SETTINGS = "settings";
    /**
     * Until the query handler assigns them, these fields hold Java defaults (false and 0), and the
     * built policy gets those values if settings has no rows.
     */
    private boolean autoDeleteFootage;
    private int keepForSecsAfterRecord;
    private int keepForSecsAfterDownload;
    private int keepForSecsAfterRemovedFromIncident;
    private int keepForSecsAfterDeleteRequested;
    private boolean forceDeleteFootage;
    private int forceDeleteSecsAfterRecord;
    private boolean autoDeleteExports;
    private int keepExportsForSecs;
    private boolean keepNonExportedFootage;
    private boolean keepRecordingFootage;
    private boolean autoDeleteIncidents;
    private boolean enableBookmarkedDeletionPolicy;
    private boolean autoDeleteBookmarkedFootage;
    private int keepBookmarkedForSecsAfterRecord;
    private boolean autoDeleteAuditLogs;
    private int keepAuditLogsForSecs;
    private boolean autoAnnualDeleteAuditLogs;
    private int keepAuditLogsForAtLeastYears;

    /**
     * Order matters here. The select lists these names in this order and resultHandler reads them
     * by position, so index 1 is auto_delete_footage and index 19 is
     * keep_audit_logs_for_at_least_years. The same list picks the columns that
     * getRenamedColumnName answers null for.
     */
    private static final String[] DROPPED_COLUMNS = new String[] {
            "auto_delete_footage",
            "keep_for_secs_after_record",
            "keep_for_secs_after_download",
            "keep_for_secs_after_removed_from_incident",
            "keep_for_secs_after_delete_requested",
            "force_delete_footage",
            "force_delete_secs_after_record",
            "auto_delete_exports",
            "keep_exports_for_secs",
            "keep_non_exported_footage",
            "keep_recording_footage",
            "auto_delete_incidents",
            "enable_bookmarked_deletion_policy",
            "auto_delete_bookmarked_footage",
            "keep_bookmarked_for_secs_after_record",
            "auto_delete_audit_logs",
            "keep_audit_logs_for_secs",
            "auto_annual_delete_audit_logs",
            "keep_audit_logs_for_at_least_years"
        };

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // The capture query is added before the base class adds its own pre-upgrade operations.
        sql.addQuery(getDeletionPolicyFromSettings(), resultHandler());
        super.doPreUpgradeOperations(sql);
    }

    private String getDeletionPolicyFromSettings() {
	// Joins DROPPED_COLUMNS with ", ", giving "select auto_delete_footage,
	// keep_for_secs_after_record, ... from settings".
	return "select " + String.join(", ", DROPPED_COLUMNS) + " from settings";
    }

    private Sql.ResultsConsumer resultHandler() {
        return result -> {
            // Each row overwrites every field, so if settings holds several rows the last one read
            // wins. With no rows nothing is assigned.
            while (result.next()) {
                autoDeleteFootage               = result.getBoolean(1);
                keepForSecsAfterRecord          = result.getInt(2);
                keepForSecsAfterDownload        = result.getInt(3);
                keepForSecsAfterRemovedFromIncident = result.getInt(4);
                keepForSecsAfterDeleteRequested = result.getInt(5);
                forceDeleteFootage              = result.getBoolean(6);
                forceDeleteSecsAfterRecord      = result.getInt(7);
                autoDeleteExports               = result.getBoolean(8);
                keepExportsForSecs              = result.getInt(9);
                keepNonExportedFootage          = result.getBoolean(10);
                keepRecordingFootage            = result.getBoolean(11);
                autoDeleteIncidents             = result.getBoolean(12);
                enableBookmarkedDeletionPolicy  = result.getBoolean(13);
                autoDeleteBookmarkedFootage     = result.getBoolean(14);
                keepBookmarkedForSecsAfterRecord = result.getInt(15);
                autoDeleteAuditLogs             = result.getBoolean(16);
                keepAuditLogsForSecs            = result.getInt(17);
                autoAnnualDeleteAuditLogs       = result.getBoolean(18);
                keepAuditLogsForAtLeastYears    = result.getInt(19);
            }
        };
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // autoDeleteFootage feeds both autoDeleteRecordingDate and autoDeleteOffloadDate, and the
        // old download period becomes keepForSecsAfterOffload. Each protect flag is derived from
        // its period: 0 seconds gives false, while 3600 gives true with 3600 kept as the period.
        // autoDeleteIncidents becomes autoDeleteIncidentsUsesAdvancedConfig.
        DeletionPolicy dp = DeletionPolicy.builder()
                .autoDeleteRecordingDate(autoDeleteFootage)
                .keepForSecsAfterRecord(keepForSecsAfterRecord)
                .autoDeleteOffloadDate(autoDeleteFootage)
                .keepForSecsAfterOffload(keepForSecsAfterDownload)
                .keepNonExportedFootage(keepNonExportedFootage)
                .keepRecordingFootage(keepRecordingFootage)
                .protectFootageAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident > 0)
                .keepForSecsAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident)
                .protectFootageAfterDeleteRequested(keepForSecsAfterDeleteRequested > 0)
                .keepForSecsAfterDeleteRequested(keepForSecsAfterDeleteRequested)
                .enableBookmarkedDeletionPolicy(enableBookmarkedDeletionPolicy)
                .autoDeleteBookmarkedFootage(autoDeleteBookmarkedFootage)
                .keepBookmarkedForSecsAfterRecord(keepBookmarkedForSecsAfterRecord)
                .forceDeleteFootage(forceDeleteFootage)
                .forceDeleteSecsAfterRecord(forceDeleteSecsAfterRecord)
                .autoDeleteExports(autoDeleteExports)
                .keepExportsForSecs(keepExportsForSecs)
                .autoDeleteIncidentsUsesAdvancedConfig(autoDeleteIncidents)
                .autoDeleteAuditLogs(autoDeleteAuditLogs)
                .keepAuditLogsForSecs(keepAuditLogsForSecs)
                .autoAnnualDeleteAuditLogs(autoAnnualDeleteAuditLogs)
                .keepAuditLogsForAtLeastYears(keepAuditLogsForAtLeastYears)
                .build();

        String newDeletionPolicy = MetadataGsonBuilder.createSimpleGson().toJson(dp);
        // There is no where clause, so every settings row receives the same policy JSON,
        // overwriting whatever the column held.
        sql.addPreparedExecute("update settings set deletion_policy = ?").setString(1, newDeletionPolicy);
        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        // Lists settings as the only table this upgrader restructures.
        return namesOfRestructuredTables(SETTINGS);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // For settings.deletion_policy the default is the JSON of an empty WebServerConfig, quoted
        // through SqlUtil.sqlString. Any other column falls back to the base class.
        if (column.namesMatch(table, SETTINGS, "deletion_policy")) {
            return SqlUtil.sqlString(WebServerConfig.getEmpty().toJson());
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // A settings column named in DROPPED_COLUMNS gets null instead of a new name. Every other
        // column, including same-named ones in other tables, goes to the base class.
        if (Arrays.stream(DROPPED_COLUMNS).anyMatch(dc -> column.namesMatch(table, SETTINGS, dc))) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }
}
