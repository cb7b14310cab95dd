/*
 * Builds query criteria that exclude ids held in a database object list identified by a batch id
 * assigned at construction. addId and clearList each open their own context and commit at once, so
 * added ids are seen by later queries built from getPredicate. close empties the batch by calling
 * clearList.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.db.dao.ObjectListDao;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ExcludeObjectIdsList implements ObjectIdCriteria {
	
	private final Logic logic;
	private final int batchId;
	
	public ExcludeObjectIdsList(Logic logic) {
		this.logic = logic;
		this.batchId = ObjectListDao.assignNextObjectListBatchId();
	}

	@Override
	public <J> Predicate getPredicate(HibernateCriteriaBuilder builder, JpaCriteriaQuery<J> criteriaQuery, Path<Long> path) {
		return ObjectListDao.getIdNotInListCriteria(batchId, builder, criteriaQuery, path);
	}
	
	public void addId(long id) {
		try (PssHibernateThreadContext ctxt = logic.getContext() ) {
			// Each id is committed in its own context, one transaction per id.
			ctxt.db.objectLists.addObjectId(batchId, id);
			ctxt.commit();
		}
	}
	
	public void clearList() {
		try (PssHibernateThreadContext ctxt = logic.getContext() ) {
			ctxt.db.objectLists.cleanupObjectListBatch(batchId);
			ctxt.commit();
		}
	}
	
	public void close() {
		clearList();
	}

}
