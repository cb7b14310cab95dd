/*
 * Reads and locks officer preference rows keyed by the user or group id, and selects rows for
 * replication by version and id. getLocked takes a pessimistic write lock so the row stays locked
 * until the surrounding transaction ends. findForReplication supports paging by id, and processAll
 * streams every row newer than a version to a processor.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.OfficerPreferences_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.LockModeType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class OfficerPreferencesDao extends DAO<OfficerPreferences> {

	public OfficerPreferencesDao() {
		super(OfficerPreferences.class);
	}

	/**
	 * The lookup uses the string attribute "id" compared with user.getId(), so preferences share
	 * the user's id. When no row exists and create is true, a new OfficerPreferences is built here
	 * but not saved by this method; with create false the result is null.
	 */
	public OfficerPreferences getLocked(PssUserOrGroup user, boolean create) {
	    JpaCriteriaQuery<OfficerPreferences> q = 
	            buildCriteriaQuery(
	                    (builder, query, root, predList) ->
	                        predList.add(builder.equal(
	                                        root.get("id"), user.getId()))
	            );
	    OfficerPreferences existing = findUniqueByCriteria(q, LockModeType.PESSIMISTIC_WRITE);
	    if (existing != null) {
	        return existing;
	    } else if (create) {
	        return new OfficerPreferences(user);
	    } else {
	    	return null;
	    }
	}

    /**
     * Only delegates to the base flush.
     */
    @Override
    public void flush() {
        super.flush();
    }

    /**
     * Rows with version above minHibernateVersion and id above minimumId, lowest id first, capped
     * at maxResults.
     */
    public List<OfficerPreferences> findForReplication(long minHibernateVersion, long minimumId, int maxResults) {
    	// Both comparisons are strict, so a caller pages by passing the last id it received as
    	// minimumId; with minimumId 10 and maxResults 3, ids 11, 12 and 13 return if their version
    	// exceeds minHibernateVersion.
    	JpaCriteriaQuery<OfficerPreferences> q = 
    			buildCriteriaQuery(
					(builder, query, root, predList) -> {
						predList.add(builder.greaterThan(root.get(OfficerPreferences_.version), minHibernateVersion));
						predList.add(builder.greaterThan(root.get(OfficerPreferences_.id), minimumId));
						// Ascending id order means the first maxResults rows are the next ids
						// after minimumId.
						query.orderBy(builder.asc(root.get(OfficerPreferences_.id)));
				});
        return findByCriteria(q, maxResults, null);
    }
    
    /**
     * Rows with version strictly greater than startVersionNumber are handed to the processor; no
     * fetch joins are added, matching the no-joins processing the base method expects.
     */
    public void processAll(long startVersionNumber, QueryResultProcessor<OfficerPreferences> processor) {
    	JpaCriteriaQuery<OfficerPreferences> q = 
	    		buildCriteriaQuery(
	    			(builder, query, root, predList) -> 
	    				predList.add(builder.greaterThan(root.get(OfficerPreferences_.version), startVersionNumber))
    		);
    	processResultsWithNoJoinsByCriteria(q, processor);
    }
}
