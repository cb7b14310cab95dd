/*
 * Finds a VideoEdgeNvr by the nvrId column, expecting at most one match.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvr_;

/**
 * @see DAO Please inspect class comments for important functional semantics.
 */
public class VideoEdgeNvrDao extends DAO<VideoEdgeNvr> {
	
	public VideoEdgeNvrDao() {
		super(VideoEdgeNvr.class);
	}
	
	public VideoEdgeNvr findByNvrId(String nvrId) {
		CriteriaQueryFunctionWithPredicates<VideoEdgeNvr> func = (cb, query, video, predicates) -> {
			predicates.add(cb.equal(video.get(VideoEdgeNvr_.nvrId), nvrId));
		};
		return findUniqueByCriteria(buildCriteriaQuery(func));
	}
}
