/*
 * Finds theme resources either by their resource type or by the attached file used as their image.
 * Both queries are built with the inherited buildCriteriaQuery helper.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.ThemeResource_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ThemeResourceDao extends DAO<ThemeResource> {

    public ThemeResourceDao() {
        super(ThemeResource.class);
    }

    /**
     * Expects at most one resource per resource type, since the result goes through
     * findUniqueByCriteria.
     */
    public ThemeResource getByResourceType(ThemeResource.ThemeResourceType resourceType) {
        final JpaCriteriaQuery<ThemeResource> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(ThemeResource_.resourceType), resourceType));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Returns the first resource whose image is this file, or null. When several resources share
     * the file, the pick is unordered.
     */
    public ThemeResource find(AttachedFile attachedFile) {
        JpaCriteriaQuery<ThemeResource> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(ThemeResource_.imageFile), attachedFile));
        });
        final List<ThemeResource> results = getList(query);
        return results.isEmpty() ? null : results.get(0);
    }

}
