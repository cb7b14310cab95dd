/*
 * Manages numbered batches of object ids held in the object_id_list table, and builds criteria
 * predicates that test membership in a batch. A caller takes a fresh id from
 * assignNextObjectListBatchId, inserts ids with addObjectId, uses the in or not-in predicate
 * inside its own query, then removes the batch with cleanupObjectListBatch. The batch counter is
 * static, so it is shared by all instances in the JVM.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.model.FileSystemEntity;
import com.albenex.pss.manager.model.FileSystemEntity_;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class ObjectListDao extends BaseDAO {
	
	/**
	 * Starts at zero each time the class is loaded, so the first id handed out is 1.
	 */
	private static final AtomicInteger nextExcludeBatch = new AtomicInteger();
	
	/**
	 * incrementAndGet gives each concurrent caller a different value; past Integer.MAX_VALUE the
	 * counter wraps to negative numbers.
	 */
	public static int assignNextObjectListBatchId() {
		return nextExcludeBatch.incrementAndGet();
	}
	
	/**
	 * Removes rows of every batch, including batches other callers may still be using.
	 */
	public void clearObjectIdListTable() {
		createSQLQuery(
			"delete from object_id_list"
		).executeUpdate();
	}
	
	/**
	 * Inserts a single row per call, so adding n ids runs n insert statements.
	 */
	public void addObjectId(int batchId, long objectId) {
		createSQLQuery(
			"insert into object_id_list (batch_id, object_id) values (?, ?)"
		).setParameter(1, batchId, StandardBasicTypes.INTEGER
		).setParameter(2, objectId, StandardBasicTypes.LONG
		).executeUpdate();
	}

	/**
	 * The subquery selects objectId from FileSystemEntity rows whose batchId equals the given
	 * batch, and the predicate is true when path's value is among them.
	 */
	public static <J> Predicate getIdInListCriteria(int batchId, HibernateCriteriaBuilder builder, JpaCriteriaQuery<J> criteriaQuery,
			  							    		Path<Long> path) {
    	JpaSubQuery<Long> fsSubquery = criteriaQuery.subquery(Long.class);
    	JpaRoot<FileSystemEntity> fsRoot = fsSubquery.from(FileSystemEntity.class);
    	fsSubquery.select(fsRoot.get(FileSystemEntity_.objectId)
    	).where(builder.equal(fsRoot.get(FileSystemEntity_.batchId), batchId));
    	return builder.in(path).value(fsSubquery);
	}
	
    /**
     * Plain negation of the in-list predicate, for excluding a batch's ids from a query.
     */
    public static <J> Predicate getIdNotInListCriteria(int batchId, HibernateCriteriaBuilder builder, JpaCriteriaQuery<J> criteriaQuery,
    													Path<Long> path) {
    	return builder.not(getIdInListCriteria(batchId, builder, criteriaQuery, path));
    }

	/**
	 * Deletes only this batch's rows, leaving other batches untouched.
	 */
	public void cleanupObjectListBatch(int batchId) {
		createSQLQuery(
			"delete from object_id_list where batch_id = ?"
		).setParameter(1, batchId, StandardBasicTypes.INTEGER
		).executeUpdate();
	}
}
