/*
 * Looks up Silo entities by id or by name and lists them, treating rows in the DELETED state as
 * absent except when a list call asks for them.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.users.Silo_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class SiloDao extends DAO<Silo> {

    public SiloDao() {
        super(Silo.class);
    }

    /**
     * The -1 case returns the shared Silo.NO_SILO object without touching the database; any other
     * id goes to DAO.get.
     */
    public Silo get(long id, @SuppressWarnings("unused") boolean allowNoSilo) {
        // -1 identifies the "no silo" placeholder
        if (id == -1L) {
            return Silo.NO_SILO;
        }
        return super.get(id);
    }

    /**
     * Sorted by name ascending; when includeDeleted is false, DELETED silos are filtered out.
     */
    public List<Silo> getSilos(boolean includeDeleted) {
        JpaCriteriaQuery<Silo> criteria = buildCriteriaQuery((builder, query, root, predicates) ->
        {
            if (!includeDeleted) {
                predicates.add(builder.notEqual(root.get(Silo_.state), Silo.SiloState.DELETED));
            }
            query.orderBy(builder.asc(root.get(Silo_.name)));
        });
        return findByCriteria(criteria);
    }

    /**
     * Exact name match among silos that are not DELETED.
     */
    public Silo find(String name) {
        JpaCriteriaQuery<Silo> criteria = buildCriteriaQuery((builder, query, root, predicates) ->
        {
            predicates.add(builder.equal(root.get(Silo_.name), name));
            predicates.add(builder.notEqual(root.get(Silo_.state), Silo.SiloState.DELETED));
        });
        return findUniqueByCriteria(criteria);
    }
}
