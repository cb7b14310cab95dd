/*
 * Finds AttachedFile rows that are candidates for removal. It uses native SQL for the three
 * cleanup searches and a criteria query for browsing by file space. Each cleanup query keeps only
 * rows with a file space, orders them by id, caps the count with limit, and can exclude a list of
 * ids supplied by the caller. notInIgnoredSql and setIgnoredIds must get the same list so that the
 * SQL placeholder and its bound parameter agree. The current time is passed in as now rather than
 * read from the clock.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AttachedFile_;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class AttachedFileDao extends DAO<AttachedFile> {

	/**
	 * Tables whose attached_file_id column refers to attached_file. A file listed in none of them
	 * counts as unattached.
	 */
	private static final String[] ATTACHED_FILE_OWNERS = { "incident_attached_file", "device_image", "theme_resource",
		"language_pack" };

	public AttachedFileDao() {
		super(AttachedFile.class);
	}

	public AttachedFile getById(long attachedFileId) {
		return super.get(attachedFileId);
	}

	// An empty list adds nothing, because "not in ()" is not valid SQL.
	private static String notInIgnoredSql(List<Long> ignoredAttachedFileIds) {
		return ignoredAttachedFileIds == null || ignoredAttachedFileIds.isEmpty() ? "" : " and af.id not in (:ignored_ids) ";
	}

	/**
	 * Binds the ids under exactly the condition that makes notInIgnoredSql emit the placeholder,
	 * so the two stay in step.
	 */
	private static <R> SQLQuery<R> setIgnoredIds(SQLQuery<R> query, List<Long> ignoredAttachedFileIds) {
		if (ignoredAttachedFileIds != null && !ignoredAttachedFileIds.isEmpty()) {
			query.setParameterList("ignored_ids", ignoredAttachedFileIds, StandardBasicTypes.LONG);
		}
		return query;
	}

	public List<AttachedFile> findOldUnattachedFiles(int limit, Date now, List<Long> ignoredAttachedFileIds) {
		// 1000*60*60*2 = 7,200,000 ms, so unattached files created within the last two hours are
		// skipped.
		final long NEW_ATTACHMENT_TIMEOUT_MS = 1000 * 60 * 60 * 2;

		Date aWhileAgo = new Date(now.getTime() - NEW_ATTACHMENT_TIMEOUT_MS);

		// exclude files referenced by any owning table
		String ifNotAttachedSql = "";
		for (String attachedFileOwner : ATTACHED_FILE_OWNERS) {
			// The "is not null" filter matters: in SQL, NOT IN against a subquery that returns a
			// null never matches, which would hide every file.
			ifNotAttachedSql += " and " + "af.id" + " not in (select attached_file_id from " + attachedFileOwner
				+ " where attached_file_id is not null) ";
		}

		final String SQL = "select af.* from attached_file af where "
			+
			"  af.file_space_id is not null and " +
			"  af.creation_time_stamp < :a_while_ago " + ifNotAttachedSql + notInIgnoredSql(ignoredAttachedFileIds) +
			"order by af.id " + D.limit("" + limit);

		return setIgnoredIds(createSQLQuery(SQL, AttachedFile.class), ignoredAttachedFileIds)
			.setParameter("a_while_ago", aWhileAgo, StandardBasicTypes.TIMESTAMP)
			.list();
	}

	public List<AttachedFile> findFilesAttachedToOldDeletedIncidents(int limit, DeletionPolicy deletionPolicy,
		Date now, List<Long> ignoredAttachedFileIds) {
		final long KEEP_AFTER_INCIDENT_PAST_UNDELETION_TIME_MS = 1000 * 60 * 60;// one hour

		// The long cast keeps the seconds-to-ms multiplication from overflowing int. For example,
		// keepForSecs 86,400 gives now minus 86,400,000 minus 3,600,000 ms, so the cutoff is 25
		// hours ago.
		Date aWhileAgo = new Date(
			now.getTime() - ((long) deletionPolicy.getKeepForSecsAfterRemovedFromIncident()) * 1000 -
				KEEP_AFTER_INCIDENT_PAST_UNDELETION_TIME_MS);

		// A file qualifies if either its incident or its link to the incident was deleted before
		// the cutoff.
		final String SQL = "select af.* from attached_file af where "
			+
			"  af.file_space_id is not null and " +
			"  af.id in ( " +
			"    select attached_file_id " +
			"    from incident_attached_file iaf " +
			"    join incident i on iaf.incident_id = i.id " +
			"    where " +
			"    i.deletion_time_stamp < :a_while_ago or " +
			"    iaf.deletion_time_stamp < :a_while_ago) " + notInIgnoredSql(ignoredAttachedFileIds) +
			"order by af.id " + D.limit("" + limit);
		return setIgnoredIds(createSQLQuery(SQL, AttachedFile.class), ignoredAttachedFileIds)
			.setParameter("a_while_ago", aWhileAgo, StandardBasicTypes.TIMESTAMP)
			.list();
	}

	public List<AttachedFile> findFilesAttachedToDeletedDeviceImages(int limit, DeletionPolicy deletionPolicy,
		Date now, List<Long> ignoredAttachedFileIds) {
		// Any device image carrying a deletion time stamp qualifies, however recently it was
		// deleted.
		final String SQL = "select af.* from attached_file af where " +
			"  af.file_space_id is not null and " +
			"  af.id in (select attached_file_id from device_image di where di.deletion_time_stamp is not null) " + notInIgnoredSql(ignoredAttachedFileIds) +
			"order by af.id " + D.limit("" + limit);

		return setIgnoredIds(createSQLQuery(SQL, AttachedFile.class), ignoredAttachedFileIds)
			.list();
	}

	/**
	 * A null objectIdCriteria means no id filter. limit is passed to findByCriteria to cap the
	 * result.
	 */
	public List<AttachedFile> find(FileSpace selectedFileSpace, int limit, ObjectIdCriteria objectIdCriteria) {
		JpaCriteriaQuery<AttachedFile> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.equal(root.get(AttachedFile_.fileSpace), selectedFileSpace));
			if (objectIdCriteria != null) {
				where.add(objectIdCriteria.getPredicate(builder, criteriaQuery, root.get(AttachedFile_.id)));
			}
		});
		return findByCriteria(query, limit);
	}

}
