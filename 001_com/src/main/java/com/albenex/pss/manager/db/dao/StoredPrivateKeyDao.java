/*
 * Provides lookups and bulk deletion for stored private keys, selecting rows by their key type.
 * The finders build criteria queries through the inherited buildCriteriaQuery helper, and the bulk
 * delete runs native SQL against the private_key table.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.security.StoredPrivateKey_;

import java.util.List;
import java.util.Set;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class StoredPrivateKeyDao extends DAO<StoredPrivateKey> {

    public StoredPrivateKeyDao() {
        super(StoredPrivateKey.class);
    }

    /**
     * Returns the first row of the requested type, or null when none exists. If several rows share
     * the type, the query has no ordering, so which one comes back is not fixed.
     */
    public StoredPrivateKey find(StoredPrivateKeyType keyType) {
        final JpaCriteriaQuery<StoredPrivateKey> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            // The type column stores the enum's ordinal, so reordering
            // StoredPrivateKeyType constants changes which stored rows match.
            predicates.add(criteriaBuilder.equal(root.get(StoredPrivateKey_.type), keyType));
        });
        final List<StoredPrivateKey> keys = getList(query);
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * Only ESTATE_BLE_KEY rows are returned; every other key type is left out of this list.
     */
    public List<StoredPrivateKey> getReplicatableKeys() {
        final JpaCriteriaQuery<StoredPrivateKey> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(StoredPrivateKey_.type), StoredPrivateKeyType.ESTATE_BLE_KEY));
        });
        return getList(query);
    }

    /**
     * Removes the rows straight from the table with one statement rather than through loaded
     * entities, and returns nothing about how many went.
     */
    public void deleteAllOfType(Set<StoredPrivateKeyType> types) {
        // An empty set would produce "in ( )", which is not valid SQL. The assertion only runs
        // when assertions are enabled.
        assert !types.isEmpty();
        final SQLQuery<?> q = createSQLQuery("delete from private_key where type in ( :types )");
        // Types are bound as their ordinals in integer form, matching how the type column is
        // compared in the finders above.
        q.setParameterList("types", getOrdinals(types), StandardBasicTypes.INTEGER);
        q.executeUpdate();
    }

}
