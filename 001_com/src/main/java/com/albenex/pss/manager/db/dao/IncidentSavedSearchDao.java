/*
 * Reads saved incident searches in list order and reports the lowest and highest list positions
 * used within a category. The start and end methods run MIN and MAX aggregate queries over
 * positionInList, narrowed to one category, and map an empty result to a fixed value.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.IncidentSavedSearch;
import com.albenex.pss.manager.model.IncidentSavedSearch_;
import com.albenex.pss.util.Log;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class IncidentSavedSearchDao extends DAO<IncidentSavedSearch> {
    public static final Log LOG = Log.makeLog();

    public IncidentSavedSearchDao() {
        super(IncidentSavedSearch.class);
    }

    public IncidentSavedSearch get(long id) {
        JpaCriteriaQuery<IncidentSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(IncidentSavedSearch_.id), id));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Ordered by positionInList across all categories, not grouped by category.
     */
    public List<IncidentSavedSearch> getAll() {
        JpaCriteriaQuery<IncidentSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.orderBy(builder.asc(root.get(IncidentSavedSearch_.positionInList)));
        });
        return findByCriteria(query);
    }

    public List<IncidentSavedSearch> getAllFromCategory(String category) {
        JpaCriteriaQuery<IncidentSavedSearch> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(IncidentSavedSearch_.category), category));
            criteriaQuery.orderBy(builder.asc(root.get(IncidentSavedSearch_.positionInList)));
        });
        return findByCriteria(query);
    }

    /**
     * MIN over no rows yields null, so an empty or unknown category reports 0.
     */
    public int startOfCategory(String category) {
        JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(builder.min(root.get(IncidentSavedSearch_.positionInList)));
            predicates.add(builder.equal(root.get(IncidentSavedSearch_.category), category));
        }, Integer.class);

        Integer startPos = findUniqueResult(query);
        return startPos != null ? startPos : 0;
    }

    /**
     * An empty category reports -1, one below startOfCategory's 0, so end minus start plus one
     * gives 0 there. Positions 3 to 7 give a span of 5.
     */
    public int endOfCategory(String category) {
        JpaCriteriaQuery<Integer> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(builder.max(root.get(IncidentSavedSearch_.positionInList)));
            predicates.add(builder.equal(root.get(IncidentSavedSearch_.category), category));
        }, Integer.class);

        Integer lastPos = findUniqueResult(query);
        return lastPos != null ? lastPos : -1;
    }
}
