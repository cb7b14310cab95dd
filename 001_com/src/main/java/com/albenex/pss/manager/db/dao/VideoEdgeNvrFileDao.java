/*
 * Reads and removes VideoEdgeNvrFile rows, which tie NVR sequence numbers to video files. Reads
 * fetch the video file in the same query through a left join or initialize it explicitly. Sequence
 * lookups order by sequence number. The in-list lookup takes a pessimistic write lock for the
 * caller's transaction. The native deletes clear rows by NVR or by deleted video file.
 */
package com.albenex.pss.manager.db.dao;

import static jakarta.persistence.criteria.JoinType.LEFT;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoEdgeNvrFile_;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFile_;

import jakarta.persistence.LockModeType;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * @see DAO Please inspect class comments for important functional semantics.
 */
public class VideoEdgeNvrFileDao extends DAO<VideoEdgeNvrFile> {
	
	public VideoEdgeNvrFileDao() {
		super(VideoEdgeNvrFile.class);
	}
	
	/**
	 * Ensure we also return the VideoFile.
	 */
	public VideoEdgeNvrFile get(long id) {
		VideoEdgeNvrFile nvrFile = super.get(Long.valueOf(id));
		// The video file is initialized before return, so callers can read it after the session
		// ends. A missing id returns null.
		if (nvrFile == null) {
			return null;
		}
		Hibernate.initialize(nvrFile.getVideoFile());
		return nvrFile;
	}
	
	public List<VideoEdgeNvrFile> findByVideo(VideoFile video, VideoEdgeNvr nvr) {
		CriteriaQueryFunctionWithPredicates<VideoEdgeNvrFile> func = (cb, query, root, predicates) -> {
			root.fetch(VideoEdgeNvrFile_.videoFile, LEFT);
			// A null nvr drops the NVR filter, returning entries for the video across all NVRs in
			// sequence order.
			predicates.add(cb.equal(root.get(VideoEdgeNvrFile_.videoFile), video));
			if (nvr != null) {
				predicates.add(cb.equal(root.get(VideoEdgeNvrFile_.videoEdgeNvr), nvr));
			}
			query.orderBy(cb.asc(root.get(VideoEdgeNvrFile_.sequenceNumber)));
		};
		return findByCriteria(buildCriteriaQuery(func));
	}
	
	/**
	 * Native delete of entries whose video file has a deletion time; returns the number of rows
	 * removed.
	 */
	public int deleteWhereVideoIsDeleted() {
		SQLQuery<?> query = createSQLQuery(
				"delete from video_edge_nvr_file where video_file_id in ( " +
						"select id from video_file where deletion_time_stamp is not null ) "
		);
		return query.executeUpdate();
	}
	
	public List<VideoEdgeNvrFile> findBySequence(VideoEdgeNvr nvr, List<Device> devices, long start, Long end, int maxResults) {
		CriteriaQueryFunctionWithPredicates<VideoEdgeNvrFile> func = (cb, query, root, predicates) -> {
			root.fetch(VideoEdgeNvrFile_.videoFile, LEFT);
			predicates.add(cb.equal(root.get(VideoEdgeNvrFile_.videoEdgeNvr), nvr));
			// A real range is inclusive and ignores the downloaded flag: start 10 and end 20 match
			// sequences 10 through 20. A null end, or an end not above start (such as start 10 and
			// end 10), matches sequences from start on that are not yet downloaded.
			if (end != null && start < end) {
				predicates.add(cb.and(
						cb.greaterThanOrEqualTo(root.get(VideoEdgeNvrFile_.sequenceNumber), start),
						cb.lessThanOrEqualTo(root.get(VideoEdgeNvrFile_.sequenceNumber), end)));
			}
			else {
				predicates.add(cb.greaterThanOrEqualTo(root.get(VideoEdgeNvrFile_.sequenceNumber), start));
				predicates.add(cb.isFalse(root.get(VideoEdgeNvrFile_.downloaded)));
			}
			// A null or empty device list means no device filter rather than no match.
			if (devices != null && !devices.isEmpty()) {
				predicates.add(root.get(VideoEdgeNvrFile_.videoFile).get(VideoFile_.device).in(devices));
			}
			query.orderBy(cb.asc(root.get(VideoEdgeNvrFile_.sequenceNumber)));
		};
		return findByCriteriaWithFetchJoins(buildCriteriaQuery(func), maxResults);
	}
	
	public List<VideoEdgeNvrFile> findInSequenceList(VideoEdgeNvr nvr, List<Long> sequenceNumbers) {
		CriteriaQueryFunctionWithPredicates<VideoEdgeNvrFile> func = (cb, query, root, predicates) -> {
			predicates.add(cb.and(
					cb.equal(root.get(VideoEdgeNvrFile_.videoEdgeNvr), nvr),
					root.get(VideoEdgeNvrFile_.sequenceNumber).in(sequenceNumbers)));
		};
		JpaCriteriaQuery<VideoEdgeNvrFile> q = buildCriteriaQuery(func);
		// The selected rows are locked for writing until the surrounding transaction ends, so
		// concurrent callers wait on the same sequence numbers.
		return findByCriteria(q, LockModeType.PESSIMISTIC_WRITE);
	}
	
	public void deleteAllForNvr(VideoEdgeNvr nvr) {
		SQLQuery<?> query = createSQLQuery("delete from video_edge_nvr_file where video_edge_nvr_id = :id");
		// nvr must be non-null; its id is bound as a long to remove all of its entries in one
		// statement.
		query.setParameter("id", nvr.getId(), StandardBasicTypes.LONG);
		query.executeUpdate();
	}
	
}
