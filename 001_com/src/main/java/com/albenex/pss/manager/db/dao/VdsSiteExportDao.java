/*
 * Stores and looks up VdsSiteExport rows. add gives each new row a signature that no existing row
 * in vds_site_export uses, then saves it. Every lookup passes a predicate-adding lambda through
 * the overridden buildCriteriaQuery, which inner-joins the site and left-joins the video file
 * before the caller's predicates run. find turns its arguments into a VdsSiteExportFilter and
 * hands it to findWithJoins. cleanupExpiredExports removes finished rows older than three days
 * with two native deletes: one for rows without a video file, and one for rows with one.
 */
package com.albenex.pss.manager.db.dao;

import static jakarta.persistence.criteria.JoinType.INNER;
import static jakarta.persistence.criteria.JoinType.LEFT;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFile_;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteAccount.VdsSiteState;
import com.albenex.pss.manager.model.vds.VdsSiteAccount_;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExport.VdsSiteExportState;
import com.albenex.pss.manager.model.vds.VdsSiteExportFilter;
import com.albenex.pss.manager.model.vds.VdsSiteExport_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.Predicate;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * @see DAO Please inspect class comments for important functional semantics.
 */
public class VdsSiteExportDao extends DAO<VdsSiteExport> {
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Length passed to StringUtil.generateSignature, so changing it changes the length of every
	 * newly assigned signature.
	 */
	private static final int VDS_EXPORT_SIG_LENGTH = 8;
	
	public VdsSiteExportDao() {
		super(VdsSiteExport.class);
	}
	
	public void add(VdsSiteExport export) {
		// The signature must be set before save so the stored row carries it; an export that
		// already has a signature skips the loop and keeps its value unchecked.
		assignSignature(export);
		save(export);
	}
	
	private void assignSignature(VdsSiteExport export) {
		// Generate a signature not yet used by any other export.
		while (export.getSignature() == null) {
			String signature = StringUtil.generateSignature(VDS_EXPORT_SIG_LENGTH);
			// Counts existing rows with the candidate; a nonzero count leaves the signature null,
			// so the loop draws another candidate until one has a count of zero.
			Long n = createSQLQuery("select count(*) as n from vds_site_export where signature = :sig", Long.class).setParameter("sig", signature, StandardBasicTypes.TEXT).uniqueResult();
			if (n == 0) {
				export.setSignature(signature);
			}
			else {
				LOG.warn("Rejecting duplicate VdsSiteExport signature %s", signature);
			}
		}
	}
	
	public VdsSiteExport findById(Long id) {
		return get(id);
	}
	
	/**
	 * A null argument adds no predicate. With a vault signature, a site signature matches an equal
	 * or a null column: vault "A" and site "B" find the row with signature A whose
	 * siteExportSignature is B or not yet set. Without a vault signature, the site signature must
	 * match exactly.
	 */
	public VdsSiteExport findVdsSiteExport(final VdsSiteAccount site, final String vaultExportSignature, final String siteExportSignature) {
		CriteriaQueryFunctionWithPredicates<VdsSiteExport> func = (cb, query, root, predicates) -> {
			if (site != null) predicates.add(cb.equal(root.get(VdsSiteExport_.site), site));
			if (vaultExportSignature != null) {
				predicates.add(cb.equal(root.get(VdsSiteExport_.signature), vaultExportSignature));
				if (siteExportSignature != null) {
					predicates.add(cb.or(cb.equal(root.get(VdsSiteExport_.siteExportSignature), siteExportSignature), cb.isNull(root.get(VdsSiteExport_.siteExportSignature))));
				}
			}
			else {
				if (siteExportSignature != null) {
					predicates.add(cb.equal(root.get(VdsSiteExport_.siteExportSignature), siteExportSignature));
				}
			}
		};
		JpaCriteriaQuery<VdsSiteExport> q = buildCriteriaQuery(func);
		return findUniqueByCriteria(q);
	}
	
	/**
	 * Builds a filter from the arguments; includeComplete false hides both COMPLETE and CANCELLED
	 * rows, as findWithJoins shows.
	 */
	public List<VdsSiteExport> find(VdsSiteAccount site, boolean includeComplete, boolean includeFailed, boolean includeOnlyEnabledSites, Date oldestCompletedJobTime, Integer maxRecords) {
		VdsSiteExportFilter filter = new VdsSiteExportFilter()
				.setSiteId(site == null ? null : site.getId())
				.setIncludeCompleted(includeComplete)
				.setIncludeFailed(includeFailed)
				.setMinCompleteTime(oldestCompletedJobTime)
				.setIncludeOnlyEnabledSites(includeOnlyEnabledSites)
				;
		return findWithJoins(filter, maxRecords);
	}
	
	public List<VdsSiteExport> findWithJoins(final VdsSiteExportFilter filter, Integer maxRecords) {
		// A non-null but empty id list can match nothing, so an empty list is returned without
		// building a query with an empty in clause.
		if (filter.getVideoFileIds() != null && filter.getVideoFileIds().isEmpty()) {
			return new ArrayList<>();
		}
				
		CriteriaQueryFunctionWithPredicates<VdsSiteExport> func = (cb, query, root, predicates) -> {
			if (filter.getSiteId() != null) {
				predicates.add(cb.equal(root.get(VdsSiteExport_.site).get(VdsSiteAccount_.id), filter.getSiteId()));
			}
			if (filter.includeOnlyEnabledSites()) {
				predicates.add(cb.equal(root.get(VdsSiteExport_.site).get(VdsSiteAccount_.state), VdsSiteState.ENABLED));
			}
			// Completed here covers both COMPLETE and CANCELLED; FAILED has its own switch below.
			if (!filter.includeCompleted()) {
				predicates.add(cb.notEqual(root.get(VdsSiteExport_.state), VdsSiteExportState.COMPLETE));
				predicates.add(cb.notEqual(root.get(VdsSiteExport_.state), VdsSiteExportState.CANCELLED));
			}
			if (!filter.includeFailed()) {
				predicates.add(cb.notEqual(root.get(VdsSiteExport_.state), VdsSiteExportState.FAILED));
			}
			if (filter.getMinCompleteTime() != null) {
				// Rows not yet in an end state always pass. End-state rows pass only if
				// completionTimeStamp is at or after the minimum, so an end-state row with a null
				// completion time fails the comparison and is excluded.
				Predicate notEndState = cb.not(root.get(VdsSiteExport_.state).in(VdsSiteExportState.COMPLETE, VdsSiteExportState.CANCELLED, VdsSiteExportState.FAILED));
				Predicate incompleteOrEndStateWithCompletionTimeStampLater = cb.or(notEndState, cb.greaterThanOrEqualTo(root.get(VdsSiteExport_.completionTimeStamp), filter.getMinCompleteTime()));
				predicates.add(incompleteOrEndStateWithCompletionTimeStampLater);
			}
			if (filter.getVideoFileIds() != null) {
				predicates.add(root.get(VdsSiteExport_.videoFile).get(VideoFile_.id).in(filter.getVideoFileIds()));
			}
			if (filter.getExportProfileType() != null) {
				predicates.add(cb.equal(root.get(VdsSiteExport_.exportProfileType), filter.getExportProfileType()));
			}
			// Soft-deleted exports are excluded whatever the filter says.
			predicates.add(cb.isNull(root.get(VdsSiteExport_.deletionTimeStamp)));
			if (maxRecords != null) {
				// Ordering is applied only when a cap is given, so the capped result keeps the
				// earliest-created rows, with ties broken by completion time.
				query.orderBy(cb.asc(root.get(VdsSiteExport_.creationTimeStamp)), cb.asc(root.get(VdsSiteExport_.completionTimeStamp)));
			}
		};
		JpaCriteriaQuery<VdsSiteExport> q = buildCriteriaQuery(func);
		if (maxRecords != null) {
			return findByCriteriaWithFetchJoins(q, maxRecords);
		}
		else {
			return findByCriteriaWithFetchJoins(q);
		}
	}
	
	public List<VdsSiteExport> findForDeletedAndDisabledAccounts() {
		CriteriaQueryFunctionWithPredicates<VdsSiteExport> func = (cb, query, root, predicates) -> {
			// Selects unfinished exports (not COMPLETE, CANCELLED or FAILED) whose site is in any
			// state other than ENABLED; unlike findWithJoins, this adds no deletion-time check.
			predicates.add(cb.notEqual(root.get(VdsSiteExport_.site).get(VdsSiteAccount_.state), VdsSiteState.ENABLED));
			predicates.add(cb.notEqual(root.get(VdsSiteExport_.state), VdsSiteExportState.COMPLETE));
			predicates.add(cb.notEqual(root.get(VdsSiteExport_.state), VdsSiteExportState.CANCELLED));
			predicates.add(cb.notEqual(root.get(VdsSiteExport_.state), VdsSiteExportState.FAILED));
		};
		JpaCriteriaQuery<VdsSiteExport> q = buildCriteriaQuery(func);
		return findByCriteriaWithFetchJoins(q);
	}
	
	public VdsSiteExport findPendingMetadata(VdsSiteAccount siteAccount, boolean includeIncremental) {
		CriteriaQueryFunctionWithPredicates<VdsSiteExport> func = (cb, query, root, predicates) -> {
			predicates.add(cb.equal(root.get(VdsSiteExport_.site), siteAccount));
			predicates.add(cb.equal(root.get(VdsSiteExport_.exportProfileType), ExportProfileType.META_DATA_UPLOAD));
			// When includeIncremental is false, only non-incremental metadata uploads in NEW or
			// QUEUED state for the given site qualify.
			if (!includeIncremental) {
				predicates.add(cb.isFalse(root.get(VdsSiteExport_.incremental)));
			}
			predicates.add(root.get(VdsSiteExport_.state).in(VdsSiteExportState.NEW, VdsSiteExportState.QUEUED));
		};
		JpaCriteriaQuery<VdsSiteExport> q = buildCriteriaQuery(func);
		return findUniqueByCriteria(q, 1);
	}
	
	public VdsSiteExport findValidFootageUpload(VideoFile videoFile) {
		CriteriaQueryFunctionWithPredicates<VdsSiteExport> func = (cb, query, root, predicates) -> {
			predicates.add(cb.equal(root.get(VdsSiteExport_.exportProfileType), ExportProfileType.FOOTAGE_UPLOAD));
			predicates.add(cb.equal(root.get(VdsSiteExport_.videoFile), videoFile));
			// With no state or deletion filter, the highest-id footage upload for the video file
			// comes first and is the row that the limit of 1 keeps.
			query.orderBy(cb.desc(root.get(VdsSiteExport_.id)));
		};
		JpaCriteriaQuery<VdsSiteExport> q = buildCriteriaQuery(func);
		return findUniqueByCriteria(q, 1);
	}
	
	/**
	 * The site join is inner, so exports without a site never appear in any query built here. The
	 * video file join is left, so exports without a video file still do.
	 */
	@Override
	protected JpaCriteriaQuery<VdsSiteExport> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<VdsSiteExport> queryFunction) {
		CriteriaQueryFunctionWithPredicates<VdsSiteExport> func = (cb, query, root, predicates) -> {
			root.join(VdsSiteExport_.site, INNER);
			root.join(VdsSiteExport_.videoFile, LEFT);
			queryFunction.apply(cb, query, root, predicates);
		};
		return super.buildCriteriaQuery(func);
	}
	
	/**
	 * Deletes cancelled, complete and failed exports whose completion time is older than the cutoff.
	 * Exports without a video file are kept if they are the most recent entry for their site and export profile type.
	 */
	@SuppressWarnings("unchecked")
	public void cleanupExpiredExports() {
		// Do not remove recent VdsSiteExports.
		Date cutoff = Date.from(DateUtil.getInstant().minus(3, ChronoUnit.DAYS));
		// Do *not* remove the most recent VdsSiteExport entry for any (site, exportProfileType) combination.
		createSQLQuery("delete from vds_site_export where state in (:cancelled, :complete, :failed) and completion_time_stamp < :cutoff and video_file_id is null "
				+ "and id <> (select max(id) from vds_site_export m where m.site_id = vds_site_export.site_id and m.export_profile_type = vds_site_export.export_profile_type)")
				.setParameter("cancelled", VdsSiteExportState.CANCELLED.ordinal(), StandardBasicTypes.INTEGER)
				.setParameter("complete", VdsSiteExportState.COMPLETE.ordinal(), StandardBasicTypes.INTEGER)
				.setParameter("failed", VdsSiteExportState.FAILED.ordinal(), StandardBasicTypes.INTEGER)
				.setParameter("cutoff", cutoff, StandardBasicTypes.TIMESTAMP)
				.executeUpdate();
		// Bound as enum ordinals, so the state column stores ordinals and reordering
		// VdsSiteExportState constants would change which rows match. Finished rows older than the
		// cutoff that have a video file are deleted unless that video file exists with no deletion
		// time, content_local false and content_okay true. Rows without a video file are deleted
		// by the statement above, except the highest id per site and export profile type; that
		// highest id is taken across all states.
		createSQLQuery("delete from vds_site_export where state in (:cancelled, :complete, :failed) and completion_time_stamp < :cutoff and video_file_id is not null "
				+ "and not exists (select * from video_file vf where vf.id = vds_site_export.video_file_id and vf.deletion_time_stamp is null and vf.content_local" + D.isFalse() + " and vf.content_okay" + D.isTrue() + ")")
				.setParameter("cancelled", VdsSiteExportState.CANCELLED.ordinal(), StandardBasicTypes.INTEGER)
				.setParameter("complete", VdsSiteExportState.COMPLETE.ordinal(), StandardBasicTypes.INTEGER)
				.setParameter("failed", VdsSiteExportState.FAILED.ordinal(), StandardBasicTypes.INTEGER)
				.setParameter("cutoff", cutoff, StandardBasicTypes.TIMESTAMP)
				.executeUpdate();
	}
}
