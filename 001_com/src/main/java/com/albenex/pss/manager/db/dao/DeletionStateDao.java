/*
 * Gives access to the stored deletion state record.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeletionState;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DeletionStateDao extends DAO<DeletionState> {

    public DeletionStateDao() {
        super(DeletionState.class);
    }

    /**
     * No predicates are added, so the unique lookup runs over every DeletionState row and gives a
     * single state only while the table holds at most one.
     */
    public DeletionState get() {
        JpaCriteriaQuery<DeletionState> query = buildCriteriaQuery((qb, cq, r, predicates) -> {
        });
        return findUniqueByCriteria(query);
    }
}
