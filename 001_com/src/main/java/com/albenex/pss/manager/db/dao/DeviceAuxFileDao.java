/*
 * Queries and purges auxiliary files recorded per device. Most native queries share
 * isValidCriteria, an SQL fragment that keeps rows not marked deleted whose file space is absent
 * or not deleted. findFilesWithDeletionInfo computes a scheduled deletion time per file and
 * returns the soonest due. purgeOldRecords removes rows deleted over a day ago or tied to a file
 * space that is not an undeleted one.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceAuxFile_;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.criteria.JoinType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class DeviceAuxFileDao extends DAO<DeviceAuxFile> {

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long EXPUNGE_RECORD_TIME_MS = 1000 * 60 * 60 * 24;

    public DeviceAuxFileDao() {
        super(DeviceAuxFile.class);
    }

    /**
     * Finds the file with this name on this device; both conditions must hold.
     */
    public DeviceAuxFile find(Device device, String fileName) {
        JpaCriteriaQuery<DeviceAuxFile> query = buildCriteriaQuery((cb, cq, r, predicates) -> {
            predicates.add(
                    cb.equal(r.get(DeviceAuxFile_.device), device),
                    cb.equal(r.get(DeviceAuxFile_.name), fileName)
            );
        });

        return findUniqueByCriteria(query);
    }

    public List<DeviceAuxFile> findFilesWithDeletionInfo(int limit, DeletionPolicy deletionPolicy, Integer auxFileKeepForDays, Integer powerLogKeepForDays, Date maxDeletionDate, Collection<Long> ignoredFileIds) {
        // With auto-delete off nothing is scheduled, so no query runs.
        if (!deletionPolicy.getAutoDeleteFootage()) {
            return new ArrayList<>();
        }

        // An empty collection is treated like null, so the not-in clause and its parameter list
        // are both left out; the two later checks must stay in step.
        if (ignoredFileIds != null && ignoredFileIds.isEmpty()) {
            ignoredFileIds = null;
        }
        StringBuilder sql = new StringBuilder("select ");
        sql.append("aux.* ");
        sql.append("from (");
        sql.append("select aux.*, ");
        // scheduled_deletion_time is built from last_modified_time_stamp and download_time_stamp,
        // each combined with a keep period in seconds. Names starting with pwr take the power log
        // periods and all other names take the aux file periods.
        sql.append(
                D.greatest(
                        D.addSeconds("aux.last_modified_time_stamp", "case when name like 'pwr%' then :keep_pwr_after_record else :keep_after_record end"),
                        D.addSeconds("aux.download_time_stamp", "case when name like 'pwr%' then :keep_pwr_after_download else :keep_after_download end")
                ) + " as scheduled_deletion_time ");
        sql.append("from device_aux_file aux ");
        sql.append("where " + isValidCriteria("aux"));
        sql.append(") aux ");
        // Rows whose computed time is null are dropped, the rest must fall before
        // max_deletion_date, and the earliest come first, so the limit keeps the soonest-due
        // files.
        sql.append("where scheduled_deletion_time is not null and scheduled_deletion_time < :max_deletion_date ");
        if (ignoredFileIds != null) {
            sql.append("and aux.id not in (:ignored_ids) ");
        }
        sql.append("order by scheduled_deletion_time asc");

        SQLQuery<DeviceAuxFile> query = createSQLQuery(sql.toString(), DeviceAuxFile.class);
        query.setMaxResults(limit);
        // Without an override both aux periods come from the policy. An override in days sets both
        // periods to the same number of seconds, for example 7 days gives 7 * 86400 = 604800.
        if (auxFileKeepForDays == null) {
            query.setParameter("keep_after_record", deletionPolicy.getKeepForSecsAfterRecord(), StandardBasicTypes.INTEGER);
            query.setParameter("keep_after_download", deletionPolicy.getKeepForSecsAfterDownload(), StandardBasicTypes.INTEGER);
        } else {
            int secs = auxFileKeepForDays * 60 * 60 * 24;
            query.setParameter("keep_after_record", secs, StandardBasicTypes.INTEGER);
            query.setParameter("keep_after_download", secs, StandardBasicTypes.INTEGER);
        }

        // Power log periods follow the same rule with their own override.
        if (powerLogKeepForDays == null) {
            query.setParameter("keep_pwr_after_record", deletionPolicy.getKeepForSecsAfterRecord(), StandardBasicTypes.INTEGER);
            query.setParameter("keep_pwr_after_download", deletionPolicy.getKeepForSecsAfterDownload(), StandardBasicTypes.INTEGER);
        } else {
            int secs = powerLogKeepForDays * 60 * 60 * 24;
            query.setParameter("keep_pwr_after_record", secs, StandardBasicTypes.INTEGER);
            query.setParameter("keep_pwr_after_download", secs, StandardBasicTypes.INTEGER);
        }
        query.setParameter("max_deletion_date", maxDeletionDate, StandardBasicTypes.TIMESTAMP);
        if (ignoredFileIds != null) {
            query.setParameterList("ignored_ids", ignoredFileIds, StandardBasicTypes.LONG);
        }
        query.setFetchSize(FETCH_SIZE);
        return query.list();
    }

    /**
     * Under SQL null rules, a null file_space_id does not satisfy the not-in test, so such rows
     * are removed only by the timestamp condition.
     */
    public int purgeOldRecords() {
        Date deletionDate = new Date(System.currentTimeMillis() - EXPUNGE_RECORD_TIME_MS);
        SQLQuery<?> query = createSQLQuery(
                "delete from device_aux_file where "
                + "  deletion_time_stamp < :delete_time "
                + "or   file_space_id not in ( "
                + "   select fs.id from file_space fs "
                + "    where fs.deletion_time_stamp is null"
                + ")"
        );
        query.setParameter("delete_time", deletionDate, StandardBasicTypes.TIMESTAMP);
        return query.executeUpdate();
    }

    /**
     * Returns up to maxFiles valid files of the device that have a file space and pass the
     * content_okay test, newest download first.
     */
    public List<DeviceAuxFile> getRecentAuxillaryFiles(Device d, int maxFiles) {

        // most recently downloaded valid files of the device
        SQLQuery<DeviceAuxFile> query = createSQLQuery(
                "select aux.* from device_aux_file aux "
                + "where file_space_id is not null and "
                + isValidCriteria("aux") + "and device_id = :deviceId and content_okay " + D.isTrue() + " "
                + "order by download_time_stamp desc ", DeviceAuxFile.class);

        query.setParameter("deviceId", d.getId(), StandardBasicTypes.LONG);
        query.setMaxResults(maxFiles);

        return query.list();
    }

    /**
     * The alias is spliced into the SQL text. The fragment is wrapped in parentheses so it can be
     * combined with and.
     */
    private String isValidCriteria(String tableAlias) {
        return "(" + tableAlias + ".deletion_time_stamp is null "
                + "  and (" + tableAlias + ".file_space_id is null or " + tableAlias + ".file_space_id in (  "
                + "select fs.id from file_space fs where fs.deletion_time_stamp is null)))";
    }

    /**
     * The device is fetch-joined so it loads with each file; the id criteria predicate is added
     * only when given, and at most limit rows come back.
     */
    public List<DeviceAuxFile> find(FileSpace filespace, int limit, final ObjectIdCriteria idCriteria) {
        JpaCriteriaQuery<DeviceAuxFile> query = buildCriteriaQuery((cb, cq, r, predicates) -> {
            r.fetch(DeviceAuxFile_.device, JoinType.LEFT);

            predicates.add(cb.equal(r.get(DeviceAuxFile_.fileSpace), filespace));
            if (idCriteria != null) {
                predicates.add(idCriteria.getPredicate(cb, cq, r.get(DeviceAuxFile_.id)));
            }

        });
        return findByCriteria(query, limit);
    }

}
