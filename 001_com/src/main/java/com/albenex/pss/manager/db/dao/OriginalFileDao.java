/*
 * Finds original file records by device and name, by file space with an optional id filter, by id,
 * and those whose video file has been deleted while the original has not. Most lookups build
 * criteria queries and fetch the device in the same query. The deleted-video search is a native
 * SQL query with an optional exclusion list and a row limit.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.OriginalFile_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;

import java.util.Collection;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class OriginalFileDao extends DAO<OriginalFile> {

	public OriginalFileDao() {
		super(OriginalFile.class);
	}

    /**
     * The asserts run only when assertions are enabled; otherwise a null device or name reaches
     * the query unchecked.
     */
    public OriginalFile find(Device device, String name, 
    		boolean lockForUpdate) {
    	assert device != null;
    	assert name != null;
    	JpaCriteriaQuery<OriginalFile> q =
    			buildCriteriaQuery(
    					(builder, query, root, predList) -> {
    						predList.add(builder.equal(root.get(OriginalFile_.device), device));
    						predList.add(builder.equal(root.get(OriginalFile_.name), name));
				            root.fetch(OriginalFile_.device, JoinType.LEFT);
    					}
    			);
    	// A pessimistic write lock holds the matched row until the transaction ends, so concurrent
    	// updaters of the same file wait.
    	if (lockForUpdate) {
    		return findUniqueByCriteria(q, LockModeType.PESSIMISTIC_WRITE);
    	} else {
    		return findUniqueByCriteria(q);
    	}
    }
    
    /**
     * A null idCriteria adds no id filter, so the first limit rows of the file space are returned.
     */
    public List<OriginalFile> find(FileSpace fileSpace, 
    							     int limit, ObjectIdCriteria idCriteria) {
    	JpaCriteriaQuery<OriginalFile> q =
    		buildCriteriaQuery(
    				(builder, query, root, predList) -> {
    				    predList.add(builder.equal(root.get(OriginalFile_.fileSpace), fileSpace));
    				    root.fetch(OriginalFile_.device, JoinType.LEFT);
    				    if (idCriteria != null) {
    				    	predList.add(idCriteria.getPredicate(builder, query, root.get(OriginalFile_.id)));
    				    }
    				}
    		);
    	return findByCriteria(q, limit);
    }

    /**
     * Returns null rather than throwing when no row has this id, as findUniqueByCriteria does for
     * the other lookups.
     */
    public OriginalFile get(long id) {
    	JpaCriteriaQuery<OriginalFile> q =
        	buildCriteriaQuery((builder, query, root, predList) ->
    			predList.add(builder.equal(root.get(OriginalFile_.id), id))
    		);
    	return findUniqueByCriteria(q);
    }

	@SuppressWarnings("unchecked")
	public List<OriginalFile> findOriginalFilesWithDeletedVideoFile(int limit, Collection<Long> ignoredVideoIds) {
		if ((ignoredVideoIds != null) && ignoredVideoIds.isEmpty()) {
			ignoredVideoIds = null;
		}
    	StringBuilder sql = new StringBuilder();
    	sql.append("select original.* ");
    	sql.append("from original_file original ");
    	sql.append("inner join video_file vf ");
    	// These conditions sit in the join itself: only originals still present whose linked video
    	// file has a deletion time stamp are kept.
    	sql.append("on vf.id = original.video_file_id and ");
    	sql.append("vf.deletion_time_stamp is not null and original.deletion_time_stamp is null ");
    	if (ignoredVideoIds != null) {
    		sql.append("where original.video_file_id not in (:ignored_ids) ");
    	}
    	SQLQuery<OriginalFile> query = 
    		createSQLQuery(
    			sql.toString(), OriginalFile.class
    		);
    	if (ignoredVideoIds != null) {
    		query.setParameterList("ignored_ids", ignoredVideoIds, StandardBasicTypes.LONG);
    	}
    	// Caps the rows returned at limit, so callers can work through the set in chunks.
    	query.setMaxResults(limit);
    	return query.list();
	}
}
