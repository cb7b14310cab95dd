/*
 * Reads SelfServiceProfile rows by id, or as a full list sorted by ascending orderIndex with no
 * other filter.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class SelfServiceProfileDao extends DAO<SelfServiceProfile>
{
    public SelfServiceProfileDao()
    {
        super(SelfServiceProfile.class);
    }

    public SelfServiceProfile getById(long id)
    {
        return get(id);
    }

    /**
     * Returns every profile, since the lambda only sets the ordering and adds no predicate.
     */
    public List<SelfServiceProfile> findAllByIndexOrder()
    {
        JpaCriteriaQuery<SelfServiceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> criteriaQuery.orderBy(builder.asc(root.get(SelfServiceProfile_.orderIndex))));
        return findByCriteria(query);
    }
}
