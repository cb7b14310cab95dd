/*
 * Reads dashboard messages; a set deletion timestamp marks a message as deleted.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.DashboardMessage_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DashboardMessageDao extends DAO<DashboardMessage> {

    public DashboardMessageDao() {
        super(DashboardMessage.class);
    }

    public DashboardMessage getById(long id) {
        return get(id);
    }

    /**
     * Without includeDeleted only messages whose deletionTimeStamp is null are returned. In both
     * cases the most recently created message comes first.
     */
    public List<DashboardMessage> findMessages(boolean includeDeleted) {
        JpaCriteriaQuery<DashboardMessage> query = buildCriteriaQuery((cb, cq, r, predicates) -> {
            if (!includeDeleted) {
                predicates.add(cb.isNull(r.get(DashboardMessage_.deletionTimeStamp)));
            }
            cq.orderBy(cb.desc(r.get(DashboardMessage_.creationTimeStamp)));
        });
        return findByCriteria(query);
    }
}
