/*
 * Queries ExportRecording entities keyed by device and recording identifier or by evidence id. It
 * also selects recordings still awaiting completion and completed or cancelled recordings eligible
 * for cleanup, and runs filtered, optionally paged searches. Several paths force the lazy
 * videoFiles map to load before returning, including find(VideoFile, boolean), the getLocked
 * override and findByFilter when asked. findByFilter and its count query share populatePredicates,
 * so the total count and the page use the same filter.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecording.ExportRecordingState;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.ExportRecordingVideoFile_;
import com.albenex.pss.manager.model.ExportRecording_;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFile_;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.LockModeType;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaMapJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;

public class ExportRecordingDao extends DAO<ExportRecording> {
	public ExportRecordingDao() {
		super(ExportRecording.class);
	}

	/**
	 * videoFile must be non-null because its device and recording identifier are read. When lock
	 * is true the row is fetched with a pessimistic write lock, and the videoFiles map is
	 * initialized on any match.
	 */
	public ExportRecording find(VideoFile videoFile, boolean lock) {
		JpaCriteriaQuery<ExportRecording> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(
						builder.equal(root.get(ExportRecording_.device), videoFile.getDevice()),
						builder.equal(root.get(ExportRecording_.recordingIdentifier), videoFile.getRecordingIdentifier()))
		);
		ExportRecording recording =
				lock ? findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE) : findUniqueByCriteria(query);
		if (recording != null) {
			Hibernate.initialize(recording.getVideoFiles());
		}
		return recording;
	}

	/**
	 * Adds videoFiles initialization to the inherited locked fetch.
	 */
	@Override
	public ExportRecording getLocked(ExportRecording entity) {
		ExportRecording recording = super.getLocked(entity);
		if (recording != null) {
			Hibernate.initialize(recording.getVideoFiles());
		}
		return recording;
	}

	/**
	 * Recordings in the queued, failed or evidence-exported states are returned oldest first by
	 * creation time.
	 */
	public List<ExportRecording> findAnyRecordingsToComplete() {
		JpaCriteriaQuery<ExportRecording> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get(ExportRecording_.state)
					.in(ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT, ExportRecordingState.EXPORT_FAILED, ExportRecordingState.EVIDENCE_VIDEOS_EXPORTED));
			criteriaQuery.orderBy(builder.asc(root.get(ExportRecording_.createdTimeStamp)));
		});

		return findByCriteria(query);
	}

	public ExportRecording find(String evidenceId) {
		JpaCriteriaQuery<ExportRecording> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(ExportRecording_.evidenceId), evidenceId))
		);
		return findUniqueByCriteria(query);
	}

	//This method will return ExportRecordings which can be cleaned while following the below criteria
	//State = EXPORT_COMPLETED or EXPORT_CANCELLED &&
	//        CompletionTimeStamp is older than the number of days specified and
	//     There is currently no undeleted videofile associated with that export recording
	public List<ExportRecording> findExportCompleteAndCancelledRecordings(int cleanupDays) {
		// The cutoff is DateUtil.nDaysBefore applied to the current time with cleanupDays, using
		// the JVM default time zone and locale, and the comparison is inclusive.
		JpaCriteriaQuery<ExportRecording> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get(ExportRecording_.state)
					.in(ExportRecordingState.EXPORT_COMPLETED, ExportRecordingState.EXPORT_CANCELLED));
			predicates.add(builder.lessThanOrEqualTo(root.get(ExportRecording_.completionTimeStamp),
					DateUtil.nDaysBefore(new Date(), cleanupDays, TimeZone.getDefault(), Locale.getDefault())));
			// The correlated subquery ties its ExportRecording root to the outer root. It joins
			// the videoFiles map, matches each entry's videoFileId to a VideoFile id and keeps
			// only files without a deletion timestamp. NOT EXISTS then excludes any recording
			// still holding such a file.
			JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
			JpaRoot<VideoFile> videoFile = subquery.from(VideoFile.class);
			JpaRoot<ExportRecording> exportRecordingQuery = subquery.from(ExportRecording.class);
			JpaMapJoin<ExportRecording, Long, ExportRecordingVideoFile> exportRecordingVideo =
					exportRecordingQuery.join(ExportRecording_.videoFiles);
			subquery.select(videoFile.get(VideoFile_.id))
					.where(builder.equal(videoFile.get(VideoFile_.id),
									exportRecordingVideo.get(ExportRecordingVideoFile_.videoFileId)),
							builder.equal(root, exportRecordingQuery),
							videoFile.get(VideoFile_.deletionTimeStamp).isNull());
			predicates.add(builder.exists(subquery).not());
		});

		// The matched rows are locked for write.
		return findByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
	}

	/**
	 * Runs findByFilter with a PagedSearchSpec built from 0 and 1 and video files initialized. It
	 * returns the first result, or null when nothing matched.
	 */
	public ExportRecording findUniqueByFilter(ExportRecordingFilter filter) {
		PagedSearchSpec spec = new PagedSearchSpec(0, 1);
		PagedSearchResults<ExportRecording> results = findByFilter(filter, true, spec);
		return results.getResults().stream()
				.findFirst()
				.orElse(null);
	}

	/**
	 * With a null spec every matching row is returned unpaged. Otherwise rows are fetched using
	 * the spec's page size and start index, and a separate count query runs only when the spec
	 * requests a total.
	 */
	public PagedSearchResults<ExportRecording> findByFilter(ExportRecordingFilter filter, boolean initializeVideos, PagedSearchSpec spec) {
		Integer totalCount = null;
		JpaCriteriaQuery<ExportRecording> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				populatePredicates(filter, builder, root, predicates)
		);
		List<ExportRecording> recordings;
		if (spec != null) {
			if (spec.getFetchTotalCount()) {
				// The count query reuses populatePredicates on its own root so the total covers
				// the same rows as the filter.
				JpaCriteriaQuery<Long> totalQuery = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
							populatePredicates(filter, builder, root, predicates);
							criteriaQuery.select(builder.count(root));
						},
						Long.class);

				totalCount = findUniqueResult(totalQuery).intValue();
			}
			recordings = findByCriteria(query, spec.getPageSize(), spec.getStartIndex());
		} else {
			recordings = findByCriteria(query);
		}

		// Initializing each recording's videoFiles issues loads per recording in the result.
		if (initializeVideos) {
			recordings.forEach(recording -> Hibernate.initialize(recording.getVideoFiles()));
		}

		//If totalCount isn't yet set then get the totalCount from the number of recordings returned
		if (totalCount == null) {
			totalCount = recordings.size();
		}

		return new PagedSearchResults<>(spec, recordings, totalCount);
	}

	/**
	 * Each filter field is optional: null fields, an empty evidence id and a null or empty state
	 * collection add nothing, so an empty filter matches every recording. The start-time bounds
	 * are inclusive on both ends. The filter itself must be non-null.
	 */
	private void populatePredicates(ExportRecordingFilter filter, HibernateCriteriaBuilder builder,
	                                JpaRoot<ExportRecording> root, Predicates predicates) {
		if (filter.recordingId != null) {
			predicates.add(builder.equal(root.get(ExportRecording_.recordingIdentifier), filter.recordingId));
		}
		if (StringUtil.isNotEmpty(filter.evidenceId)) {
			predicates.add(builder.equal(root.get(ExportRecording_.evidenceId), filter.evidenceId));
		}
		if (filter.exportRecordingState != null && !filter.exportRecordingState.isEmpty()) {
			predicates.add(root.get(ExportRecording_.state).in(filter.exportRecordingState));
		}
		if (filter.recordingStartTimeFrom != null) {
			predicates.add(builder.greaterThanOrEqualTo(root.get(ExportRecording_.recordingStartTimeStamp),
					filter.recordingStartTimeFrom));
		}
		if (filter.recordingStartTimeTo != null) {
			predicates.add(builder.lessThanOrEqualTo(root.get(ExportRecording_.recordingStartTimeStamp),
					filter.recordingStartTimeTo));
		}
	}
}
