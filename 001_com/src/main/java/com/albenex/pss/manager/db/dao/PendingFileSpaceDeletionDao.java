/*
 * Queries pending file space deletions, split by whether they may be deferred. Non-deferrable
 * deletions are read per file space, deferred ones across a list of live file spaces while
 * skipping ids that already failed, and one deferred deletion can be found by file space and path.
 * Each list query is capped by a limit.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PendingFileSpaceDeletionDao extends DAO<PendingFileSpaceDeletion> {
	
	public PendingFileSpaceDeletionDao() {
		super(PendingFileSpaceDeletion.class);
	}

    /**
     * Only deletions with canDefer false are returned, up to limit rows.
     */
    public List<PendingFileSpaceDeletion> findNonDeferrablePendingDeletions(FileSpace fileSpace, int limit) {
    	JpaCriteriaQuery<PendingFileSpaceDeletion> q =
    		buildCriteriaQuery((builder, query, root, predList) -> {
    			predList.add(builder.equal(root.get(PendingFileSpaceDeletion_.fileSpace), fileSpace));
    			predList.add(builder.isFalse(root.get(PendingFileSpaceDeletion_.canDefer)));
	    	});
        return findByCriteria(q, limit);
    }
    
    public List<PendingFileSpaceDeletion> findDeferredDeletions(List<FileSpace> liveFileSpaces, List<Long> failedDeletionIds, int limit) {
    	// Do not look for any deletions if there are no known live file spaces
    	if ((liveFileSpaces == null) || liveFileSpaces.isEmpty()) {
    		// Returns a new empty list without querying, which also avoids building an in clause
    		// over an empty list.
    		return new ArrayList<PendingFileSpaceDeletion>();
    	} else {
	    	JpaCriteriaQuery<PendingFileSpaceDeletion> q =
    			buildCriteriaQuery((builder, query, root, predList) -> {
		    		predList.add(root.get(PendingFileSpaceDeletion_.fileSpace).in(liveFileSpaces));
		    		predList.add(builder.isTrue(root.get(PendingFileSpaceDeletion_.canDefer)));
		    		// The exclusion is added only for a non-empty list; for ids 5 and 9 the rows
		    		// with those ids are skipped, so failed deletions do not return on every call.
		    		if ((failedDeletionIds != null) && !failedDeletionIds.isEmpty()) {
		    			predList.add(builder.not(root.get(PendingFileSpaceDeletion_.id).in(failedDeletionIds)));
		    		}
		    	});
	        return findByCriteria(q, limit);
    	}
    }

	/**
	 * Matches on file space, exact path and canDefer true, expecting at most one deferred deletion
	 * for a given path.
	 */
	public PendingFileSpaceDeletion findDeferredDeletion(FileSpace fs, String path) {
    	JpaCriteriaQuery<PendingFileSpaceDeletion> q =
    		buildCriteriaQuery((builder, query, root, predList) -> {
    			predList.add(builder.equal(root.get(PendingFileSpaceDeletion_.fileSpace), fs));
    			predList.add(builder.equal(root.get(PendingFileSpaceDeletion_.path), path));
    			predList.add(builder.isTrue(root.get(PendingFileSpaceDeletion_.canDefer)));
	    	});
	    return findUniqueByCriteria(q);
	}

}
