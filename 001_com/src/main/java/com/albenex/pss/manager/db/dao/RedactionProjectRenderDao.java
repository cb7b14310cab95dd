/*
 * Looks up RedactionProjectRender rows by export id, by redaction project, or as the newest render
 * of a redacted clip. Each method passes a lambda that adds its predicates, and for the clip
 * lookup an ordering, to the query from the inherited buildCriteriaQuery. The query is then run
 * through findUniqueByCriteria or findByCriteria.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender_;
import com.albenex.pss.manager.model.calipsa.RedactionProject_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class RedactionProjectRenderDao extends DAO<RedactionProjectRender>
{
    public RedactionProjectRenderDao()
    {
        super(RedactionProjectRender.class);
    }

    /**
     * Expects at most one render per export id, since the query goes through findUniqueByCriteria
     * instead of returning a list.
     */
    public RedactionProjectRender findByExportId(String exportId)
    {
        JpaCriteriaQuery<RedactionProjectRender> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(
                    builder.equal(root.get(RedactionProjectRender_.exportId), exportId));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Loads every render of the clip sorted by redactedTimestamp descending and keeps only the
     * first, so the whole list is fetched even though one row is returned.
     */
    public RedactionProjectRender findLatestRenderedByRedactedClipId(Long clipId)
    {
        JpaCriteriaQuery<RedactionProjectRender> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            //Add expression to only find renders belonging to clip
            predicates.add(
                    builder.equal(root.get(RedactionProjectRender_.redactedClip).get(RedactionProjectRender_.id), clipId));

            //Also sort by time rendered so that the latest render is returned
            criteriaQuery.orderBy(builder.desc(root.get(RedactionProjectRender_.redactedTimestamp)));
        });

        //Find the renders, latest first
        List<RedactionProjectRender> results = findByCriteria(query);

        //Handle the case of no clips rendered
        if(results.isEmpty())
            return null;

        return results.get(0);
    }

    public List<RedactionProjectRender> findByRedactionProjectId(Long redactionProjectId)
    {
        JpaCriteriaQuery<RedactionProjectRender> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(
                    builder.equal(root.get(RedactionProjectRender_.redactionProject).get(RedactionProject_.id), redactionProjectId));
        });
        return findByCriteria(query);
    }
}
