/*
 * Looks up temporary access URLs by primary key, by owning export job or incident, by URL path, or
 * by user and URL type. Each finder adds equality predicates through the inherited
 * buildCriteriaQuery helper. The list finders return every match. findByPath relies on the path
 * identifying a single row. findByUserAndType reduces several candidates to the one with the
 * highest id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class TemporaryAccessUrlDao extends DAO<TemporaryAccessUrl> {

    public TemporaryAccessUrlDao() {
        super(TemporaryAccessUrl.class);
    }

    /**
     * A plain primary-key lookup delegated to the inherited get.
     */
    public TemporaryAccessUrl getById(long id) {
        return get(id);
    }

    /**
     * Returns all URLs attached to the given export job; the list may be empty.
     */
    public List<TemporaryAccessUrl> find(ExportJob exportJob) {
        final JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(TemporaryAccessUrl_.exportJob), exportJob));
        });
        return findByCriteria(query);
    }

    /**
     * Same as the export-job overload, but matches on the incident column instead.
     */
    public List<TemporaryAccessUrl> find(Incident incident) {
        final JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(TemporaryAccessUrl_.incident), incident));
        });
        return findByCriteria(query);
    }

    /**
     * Uses findUniqueByCriteria, so the path is treated as identifying at most one URL.
     */
    public TemporaryAccessUrl findByPath(String urlPath) {
        final JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(TemporaryAccessUrl_.urlPath), urlPath));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * A user may hold several URLs of one type, so this returns only one of them, or null when
     * there are none.
     */
    public TemporaryAccessUrl findByUserAndType(PssUserOrGroup user, TemporaryAccessUrl.AccessUrlType accessUrlType) {
        final JpaCriteriaQuery<TemporaryAccessUrl> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(TemporaryAccessUrl_.user), user));
            predicates.add(criteriaBuilder.equal(root.get(TemporaryAccessUrl_.type), accessUrlType));
            // Sorting ids in descending order puts the largest id first. For example, with matches
            // of ids 4, 9 and 7, the URL with id 9 is returned.
            criteriaQuery.orderBy(criteriaBuilder.desc(root.get(TemporaryAccessUrl_.id)));
        });
        final List<TemporaryAccessUrl>accessUrls = findByCriteria(query);
        return accessUrls.isEmpty() ? null : accessUrls.get(0);
    }

}
