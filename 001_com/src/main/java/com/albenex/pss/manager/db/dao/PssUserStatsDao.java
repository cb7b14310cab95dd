/*
 * Reads and writes per-user statistics records, and uses their acknowledgement timestamps to find
 * notification items the user has not yet acknowledged. A stats record is looked up by matching
 * its id to the user's id. get returns an unsaved new record when no row exists, while getOrCreate
 * takes a pessimistic write lock and persists a new record at once; the methods that modify stats
 * read through these locked lookups. saveStats chooses insert or update from the transient flag.
 * getUserNotificationData picks a native SQL query and a matching timestamp for each
 * NotificationType, binds the user id and that timestamp, and collects the rows as object-id and
 * user-id pairs.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.PssUserStats_;
import com.albenex.pss.util.MultiList;

import jakarta.persistence.LockModeType;

import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class PssUserStatsDao extends DAO<PssUserStats> {
    public PssUserStatsDao() {
        super(PssUserStats.class);
    }

    /**
     * Takes no lock and stores nothing. When no row matches, the returned record is new and
     * transient, so a caller that wants it kept must pass it to saveStats.
     */
    public PssUserStats get(PssUserOrGroup user) {
        JpaCriteriaQuery<PssUserStats> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            preds.add(root.get(PssUserStats_.id).equalTo(user.getId()));
        });
        PssUserStats stats = findUniqueByCriteria(query);
        if (stats == null) {
            stats = new PssUserStats();
            stats.setUser(user);
        }
        return stats;
    }

    public PssUserStats getOrCreate(PssUserOrGroup user) {
        JpaCriteriaQuery<PssUserStats> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            preds.add(root.get(PssUserStats_.id).equalTo(user.getId()));
        });
        // PESSIMISTIC_WRITE holds the row for the rest of the transaction, so concurrent
        // read-modify-write cycles on one user's counters wait for each other instead of
        // overwriting each other.
        PssUserStats stats = findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
        if (stats == null) {
            stats = new PssUserStats();
            stats.setUser(user);
            // The record is saved at once, so it is persistent before the caller modifies it.
            saveStats(stats);
        }
        return stats;
    }

    /**
     * The lock-until value is cleared only when clearLockState is true; otherwise only the
     * sequential failed-login count is reset and the lock-until value stays as it was.
     */
    public void resetSequentialFailedLogin(PssUserOrGroup user, boolean clearLockState) {
        PssUserStats stats = getOrCreate(user);
        stats.resetSequentialFailedLogin();
        if (clearLockState) {
            stats.lockUntil(null);
        }
        saveStats(stats);
    }

    /**
     * save inserts records that are not yet persisted, such as the one get returns for a user with
     * no row; update writes records that were loaded.
     */
    public void saveStats(PssUserStats stats) {
        if (stats.isTransient()) {
            save(stats);
        } else {
            update(stats);
        }
    }

    /**
     * Locks the row and clears it in place with no save call, so the change depends on the entity
     * being managed by the current session. A user with no stats row is left without one.
     */
    public void clearUserStats(PssUserOrGroup user) {
        JpaCriteriaQuery<PssUserStats> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            preds.add(root.get(PssUserStats_.id).equalTo(user.getId()));
        });
        PssUserStats stats = this.findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
        if (stats != null) {
            stats.clear();
        }
    }

    /**
     * Rows count when their timestamp is at or after the acknowledgement time (>=), so an item
     * stamped exactly at the ack time is still returned. maxResults caps the number of rows, not
     * the number of distinct objects.
     */
    public MultiList<Long, Long> getUserNotificationData(PssUserStats stats, NotificationType type, int maxResults) {
        String queryString;
        Date lastAckTime;

        switch(type) {
            case SHARED_VIDEO:
                // Shares of videos that are neither deleted nor pending deletion; the share's user
                // column is matched to :uid through DaoUtil.userOwnsObjectPredicate.
                queryString =
                    "SELECT vfs.video_file_id, vfs.user_id" +
                    " FROM video_file_share vfs" +
                    " INNER JOIN video_file vf ON vfs.video_file_id = vf.id" +
                    " AND vf.deletion_time_stamp IS NULL AND vf.deletion_request_time_stamp IS NULL " +
                    " WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "vfs.user_id") +
                    " AND vfs.creation_time >= :lastAckTime";
                lastAckTime = stats.getLastVideoShareAckTime();
                break;
            case OWNER_VIDEO_CHANGED:
                queryString = 
                     "SELECT id, owner_id FROM video_file" +
                     " WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "owner_id") +
                     " AND last_owner_change_time >= :lastAckTime" +
                     " AND deletion_time_stamp IS NULL AND deletion_request_time_stamp IS NULL";
                lastAckTime = stats.getLastVideoOwnerChangeTime();
                break;
            case SHARED_INCIDENT:
                queryString =
                    "SELECT ishare.incident_id, ishare.user_id" +
                    " FROM incident_share ishare" +
                    " INNER JOIN incident i ON ishare.incident_id = i.id" +
                    " AND i.deletion_time_stamp IS NULL" +
                    " WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "ishare.user_id") +
                    " AND ishare.creation_time >= :lastAckTime";
                lastAckTime = stats.getLastIncidentShareAckTime();
                break;
            case OWNER_INCIDENT_CHANGED:
                queryString = 
                    "SELECT id, owner_id FROM incident" +
                    " WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "owner_id") +
                    " AND last_owner_change_time >= :lastAckTime" +
                    " AND deletion_time_stamp IS NULL";
                lastAckTime = stats.getLastIncidentOwnerChangeTime();
                break;
            case RECORDED_VIDEO_DOWNLOADED:
                // Unlike the share and owner-change cases, this compares owner_id and operator_id
                // directly with :uid. It excludes devices whose stored type equals the ordinal of
                // AuditDeviceType.SOURCE, and it skips videos whose owner has ever changed.
                queryString =
                    "SELECT vf.id, vf.owner_id FROM video_file vf" +
                    " INNER JOIN device d ON vf.device_id = d.id" +
                    " AND d.device_type <> " + AuditDeviceType.SOURCE.ordinal() +
                    " WHERE vf.owner_id = :uid AND vf.operator_id = :uid AND vf.download_time_stamp >= :lastAckTime" +
                    " AND vf.last_owner_change_time IS NULL AND vf.content_okay " + D.isTrue() +
                    " AND vf.deletion_time_stamp IS NULL AND vf.deletion_request_time_stamp IS NULL";
                lastAckTime = stats.getLastVideoDownloadedAckTime();
                break;
            case COMPLETED_EXPORTS:
                // The completed and failed export queries differ only in the ExportJobState
                // ordinal written into the SQL and in the ack timestamp used, so reordering that
                // enum changes which rows match.
                queryString =
                    "SELECT id, owner_id FROM export_job" +
                    " WHERE owner_id = :uid AND job_completion_time_stamp >= :lastAckTime" +
                    " AND job_deletion_time_stamp IS NULL AND state = " + ExportJob.ExportJobState.SUCCEEDED.ordinal();
                lastAckTime = stats.getLastExportAckTime();
                break;
            case FAILED_EXPORTS:
                queryString =
                    "SELECT id, owner_id FROM export_job" +
                    " WHERE owner_id = :uid AND job_completion_time_stamp >= :lastAckTime" +
                    " AND job_deletion_time_stamp IS NULL AND state = " + ExportJob.ExportJobState.FAILED.ordinal();
                lastAckTime = stats.getLastExportErrorAckTime();
                break;
            case COMPLETED_IMPORTS:
                queryString =
                    "SELECT id, owner_id FROM import_job" +
                    " WHERE owner_id = :uid AND job_completion_time_stamp >= :lastAckTime" +
                    " AND job_deletion_time_stamp IS NULL";
                lastAckTime = stats.getLastImportAckTime();
                break;
            case REDACT_READY:
                // Counts projects created since the ack that are not yet redacted and not in
                // either error status.
                queryString =
                    "SELECT id, owner_id FROM redaction_project" +
                    " WHERE owner_id = :uid" +
                    " AND created_timestamp >= :lastAckTime" +
                    " AND deleted_timestamp IS NULL" +
                    " AND redacted_timestamp IS NULL" +
                    " AND project_status NOT IN (" + ProjectStatus.ANALYSIS_ERROR.ordinal() + ", " + ProjectStatus.EXPORT_ERROR.ordinal() + ")";
                lastAckTime = stats.getLastRedactionAckTime();
                break;
            case COMPLETED_REDACTION:
                // Keyed on redacted_timestamp rather than on creation, so it reports redactions
                // finished since the ack.
                queryString =
                    "SELECT id, owner_id FROM redaction_project" +
                    " WHERE owner_id = :uid" +
                    " AND redacted_timestamp >= :lastAckTime" +
                    " AND deleted_timestamp IS NULL" +
                    " AND project_status NOT IN (" + ProjectStatus.ANALYSIS_ERROR.ordinal() + ", " + ProjectStatus.EXPORT_ERROR.ordinal() + ")";
                lastAckTime = stats.getLastRedactionChangeTime();
                break;
            case ERROR_REDACTION:
                // An error project counts if it was created or redacted since the ack.
                // :lastAckTime appears twice in the SQL but is bound once.
                queryString =
                    "SELECT id, owner_id FROM redaction_project" +
                    " WHERE owner_id = :uid" +
                    " AND (created_timestamp >= :lastAckTime OR redacted_timestamp >= :lastAckTime)" +
                    " AND deleted_timestamp IS NULL" +
                    " AND project_status IN (" + ProjectStatus.ANALYSIS_ERROR.ordinal() + ", " + ProjectStatus.EXPORT_ERROR.ordinal() + ")";
                lastAckTime = stats.getLastRedactionErrorAckTime();
                break;
            default:
                // A type without a case fails here, so a new NotificationType constant needs its
                // own case.
                throw new Error("Unknown notification type: " + type);
        }

        // If the stats getter returns null for a timestamp never recorded, every >= comparison is
        // unknown in SQL and the query returns no rows.
        SQLQuery<VideoShareRow> query = createSQLQuery(queryString, VideoShareRow.class)
            .setParameter("uid", stats.getUser().getId(), StandardBasicTypes.LONG)
            .setParameter("lastAckTime", lastAckTime, StandardBasicTypes.TIMESTAMP);
        // Declares PssUserStats as affected by this native query, so Hibernate's auto-flush takes
        // pending PssUserStats changes into account before the query runs.
        query.addSynchronizedEntityClass(PssUserStats.class);
        query.setMaxResults(maxResults);
        List<VideoShareRow> results = query.list();

        MultiList<Long, Long> videosSharedWithUser = new MultiList<>();
        for (VideoShareRow result : results) {
            // Columns arrive as Number, so longValue converts whatever numeric type the driver
            // maps them to.
            videosSharedWithUser.add(result.objectId.longValue(), result.userId.longValue());
        }
        return videosSharedWithUser;
    }

    /**
     * This row shape serves every notification query, not only video shares. Each query selects
     * exactly two columns, object id then user id, in the order of this constructor's parameters.
     */
    static class VideoShareRow {
        public Number objectId;
        public Number userId;

        public VideoShareRow(Number objectId, Number userId) {
            this.objectId = objectId;
            this.userId = userId;
        }
    }
}
