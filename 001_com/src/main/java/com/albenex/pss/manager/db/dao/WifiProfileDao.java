/*
 * Loads Wi-Fi profiles and hides any row that has a deletion timestamp. The overridden
 * buildCriteriaQuery adds that filter and a name ordering to every query built through it, then
 * runs the caller's function. The lookups by id, UUID and name also left-fetch the networks
 * collection.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.WifiProfile_;

import jakarta.persistence.criteria.JoinType;

import java.util.UUID;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class WifiProfileDao extends DAO<WifiProfile> {

    public WifiProfileDao() {
        super(WifiProfile.class);
    }

    public WifiProfile get(long id) {
        return findUniqueByCriteria(buildCriteriaQuery((cb, q, s, p) -> {
            s.fetch(WifiProfile_.networks, JoinType.LEFT);
            p.add(cb.equal(s.get(WifiProfile_.id), id));
        }));
    }

    public boolean isEmpty() {
        return findAll().isEmpty();
    }

    /**
     * The filter and the name ordering are set before the caller's function runs. A caller that
     * calls orderBy therefore replaces the name ordering, because JPA's orderBy discards any
     * earlier ordering.
     */
    @Override
    protected JpaCriteriaQuery<WifiProfile> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<WifiProfile> queryFunction) {
        return super.buildCriteriaQuery((cb, q, s, p) -> {
            p.add(cb.isNull(s.get(WifiProfile_.deletionTimeStamp)));
            q.orderBy(cb.asc(s.get(WifiProfile_.name)));
            queryFunction.apply(cb, q, s, p);
        });
    }

    /**
     * A null UUID returns null without querying. The LEFT fetch still returns profiles that have
     * no networks.
     */
    public WifiProfile findByUuid(UUID uuid) {
        if (uuid == null) return null;
        return findUniqueByCriteria(buildCriteriaQuery((cb, q, s, p) -> {
            p.add(cb.equal(s.get(WifiProfile_.uuid), uuid));
            s.fetch(WifiProfile_.networks, JoinType.LEFT);
        }));
    }

    public WifiProfile findByName(String name) {
        if (name == null) return null;
        return findUniqueByCriteria(buildCriteriaQuery((cb, q, s, p) -> {
            p.add(cb.equal(s.get(WifiProfile_.name), name));
            s.fetch(WifiProfile_.networks, JoinType.LEFT);
        }));
    }
}
