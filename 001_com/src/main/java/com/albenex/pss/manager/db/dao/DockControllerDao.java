/*
 * Looks up dock controllers by device id, by short id or by the stored connection flag. It can
 * also load all controllers with their related entities fetched in the same query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockController_;

import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DockControllerDao extends DAO<DockController>
{
    public DockControllerDao()
    {
        super(DockController.class);
    }

    public List<DockController> getCurrent()
    {
        JpaCriteriaQuery<DockController> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            // Left fetch joins keep controllers whose bandwidth rule, location, owner or offload
            // defaults are absent, where an inner join would drop them.
            root.fetch(DockController_.bandwidthRule, JoinType.LEFT);
            root.fetch(DockController_.location, JoinType.LEFT);
            joinFetch(root, DockController_.location).fetch(AuditLocation_.basestation, JoinType.LEFT);
            root.fetch(DockController_.autoChangeOwner, JoinType.LEFT);
            root.fetch(DockController_.offloadDefaults, JoinType.LEFT);
        });
        return findByCriteria(query);
    }

    public DockController findByDid(String did)
    {
        // The device id is treated as unique here, while the short id lookup below returns a list
        // because short ids may repeat.
        JpaCriteriaQuery<DockController> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.equal(root.get(DockController_.did), did)));
        return findUniqueByCriteria(query);
    }

    public List<DockController> findByShortId(String shortId)
    {
        JpaCriteriaQuery<DockController> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.equal(root.get(DockController_.shortId), shortId)));
        return findByCriteria(query);
    }

    public List<DockController> getAllDockControllersRecordedAsConnected()
    {
        JpaCriteriaQuery<DockController> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            // Reads the connected flag as it was last stored in the database; no live connection
            // check happens here.
            predicates.add(builder.equal(root.get(DockController_.connected), true));
        });
        return findByCriteria(query);
    }
}
