/*
 * Finds shareable keys, either as a list with an optional description filter or as a single key
 * looked up by fingerprint.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Key_;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class KeyDao extends DAO<Key> {
    public KeyDao() {
        super(Key.class);
    }

    public List<Key> findAllShareable(boolean sort) {
        // A null description means no text filter.
        return findAllShareableByDescription(sort, null);
    }

    public List<Key> findAllShareableByDescription(boolean sort, String description) {
        JpaCriteriaQuery<Key> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isTrue(root.get(Key_.shareable)));
            if (StringUtil.isNotEmpty(description)) {
                // Case-insensitive substring match; any % or _ in the description still acts as a
                // LIKE wildcard.
                predicates.add(builder.ilike(root.get(Key_.description), "%" + description + "%"));
            }
            if (sort) {
                // The id breaks ties between equal descriptions, giving a stable order. Without
                // sort, no order is set.
                criteriaQuery.orderBy(builder.asc(root.get(Key_.description)), builder.asc(root.get(Key_.id)));
            }
        });
        return findByCriteria(query);
    }

    public Key findShareable(String fingerprint) {
        // A null fingerprint returns null without running a query.
        if (fingerprint == null) {
            return null;
        }

        JpaCriteriaQuery<Key> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isTrue(root.get(Key_.shareable)), builder.equal(root.get(Key_.fingerprint), fingerprint));
        });
        return findUniqueByCriteria(query);
    }
}
