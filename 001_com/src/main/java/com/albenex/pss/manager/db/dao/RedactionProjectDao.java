/*
 * Looks up redaction projects, either through a native SQL search driven by a
 * RedactionProjectFilter or through criteria queries by project id, video id, clip, incident or
 * export job. The filter search builds an inner id subquery from the filter's fields and the
 * caller's visibility bits. It then wraps that subquery in an outer select that loads whole
 * projects ordered by last update. Most finders load the incident, clips, renders and owner
 * eagerly through fetchBuilder, and several also call initialiseRedactionProject so those
 * associations can be read after the session closes.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.IncidentVideoClip_;
import com.albenex.pss.manager.model.Incident_;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender_;
import com.albenex.pss.manager.model.calipsa.RedactionProject_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaListJoin;
import org.hibernate.query.criteria.JpaPredicate;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.type.StandardBasicTypes;

public class RedactionProjectDao extends DAO<RedactionProject> {
    /**
     * The index covers only rows where project_id is not null, so non-null project ids must be
     * unique while any number of projects may have none. findByProjectId depends on this to expect
     * at most one row.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject PROJECT_ID_INDEX = new DialectAwareSimpleAuxiliaryDatabaseObject(
        "create unique index redaction_project_id on redaction_project (project_id) where project_id is not null",
        "drop index redaction_project_id on redaction_project"
    );

    public RedactionProjectDao(){
        super(RedactionProject.class);
    }

    public List<RedactionProject> find(RedactionProjectFilter filter) {
        return this.find(filter, null);
    }

    /**
     * A null maxResults leaves the result unlimited.
     */
    public List<RedactionProject> find(RedactionProjectFilter filter, Integer maxResults) {

        // No query runs when visibility is empty or has no live relationship bits. This holds even
        // if deletedVisibleRelationships has bits set.
        if (filter.visibility.isEmpty() || filter.visibility.liveVisibleRelationships == 0) {
            return new ArrayList<>();
        }

        // The ParamBuilder collects every bound value while the subquery is built, and applyParams
        // later binds them all to the outer query. It must therefore exist before findGetFilterSql
        // runs and be applied after createSQLQuery.
        DaoUtil.ParamBuilder params = new DaoUtil.ParamBuilder(filter.visibility);
        // findGetFilterSql builds a subquery selecting the ids of the matching
        // redaction projects; it is then wrapped with the joins needed for the result.
        String sql = "" +
                "select distinct\n" +
                "    {rp.*}\n" +
                "from redaction_project rp\n" +
                "inner join incident i on i.id = rp.incident_id\n" +
                "inner join incident_video_clip oivc on oivc.id = rp.incident_original_clip_id\n" +
                "left join redaction_project_render rpr on rpr.redaction_project_id = rp.id\n" +
                "left join pss_user own on own.id = rp.owner_id\n" +
                "where rp.id in (%s)\n" +
                "order by rp.last_updated_timestamp desc\n";

        DaoUtil.QueryBuilder filerRedactionProjectQuery = findGetFilterSql(params, filter);
        // The "rp" alias maps {rp.*} onto RedactionProject. distinct collapses the repeated
        // project rows that the left join to renders produces when a project has several renders,
        // and the inner joins require the incident and original clip rows to exist.
        SQLQuery<RedactionProject> query = createSQLQuery(
            String.format(sql, filerRedactionProjectQuery.buildSql()),
            RedactionProject.class,
            "rp"
        );

        // Add params.
        params.applyParams(query);
        // The limit applies to the outer ordered query, so it keeps the most recently updated
        // projects.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }

        // Initialise the contents before closing the session
        List<RedactionProject> res = query.list();
        res.forEach(RedactionProjectDao::initialiseRedactionProject);
        return res;
    }

    /**
     * Each optional filter field adds an AND condition only when it is set, with its values passed
     * as bind parameters through params. The visibility bits instead add raw predicate SQL that
     * refers to the user id parameter.
     */
    private DaoUtil.QueryBuilder findGetFilterSql(DaoUtil.ParamBuilder params, RedactionProjectFilter filter) {
        DaoUtil.QueryBuilder queryBuilder = new DaoUtil.QueryBuilder(
            "frp",
            "incident_property",
            "incident_id",
            params
        );

        // Only the id is selected, to feed the outer rp.id in (...). The frp and fi aliases are
        // the ones every condition below refers to.
        queryBuilder.query.append("select frp.id as filter_redaction_project_id from redaction_project frp " +
                "inner join incident fi on fi.id = frp.incident_id ");

        if (!CollectionUtil.isEmpty(filter.calipsaProjectIds)) {
            // Calipsa project ids are bound as a list of strings.
            String param = params.addParam(filter.calipsaProjectIds, StandardBasicTypes.STRING);
            queryBuilder.and("frp.project_id in (" + param + ") ");
        }

        if (filter.incidentId != null) {
            queryBuilder.and("frp.incident_id = " + params.addParam(filter.incidentId.longValue()));
        }

        if (!CollectionUtil.isEmpty(filter.owners)) {
            // Owners are reduced to their ids and bound as a list of longs.
            ArrayList<Long> ids = new ArrayList<>(filter.owners.size());
            for (PssUserOrGroup owner : filter.owners) {
                ids.add(owner.getId());
            }
            String param = params.addParam(ids, StandardBasicTypes.LONG);
            queryBuilder.and("frp.owner_id in (" + param + ") ");
        }

        if (!StringUtil.isEmpty(filter.redactionProjectName)) {
            // The name is passed through SqlUtil.globToLike before binding, as is the project
            // group below.
            queryBuilder.and(
                D.ilike("frp.project_name", params.addParam(SqlUtil.globToLike(filter.redactionProjectName)))
            );
        }

        if (!StringUtil.isEmpty(filter.projectGroup)) {
            queryBuilder.and(
                D.ilike("frp.project_group", params.addParam(SqlUtil.globToLike(filter.projectGroup)))
            );
        }

        // Null means no status filter. Statuses are compared by ordinal, so stored values depend
        // on the enum's declaration order.
        if (filter.redactionProjectStatuses != null) {
            String param = params.addParam(filter.redactionProjectStatuses.stream().map(Enum::ordinal).toList(), StandardBasicTypes.INTEGER);
            queryBuilder.and("frp.project_status IN (" + param +")");
        }

        for (CustomFieldColumn col : buildCustomFieldColumns(filter)) {
            // Custom field conditions are delegated to IncidentDao and applied to the incident
            // alias fi.
            IncidentDao.findAppendPropertyFilterSql(queryBuilder, col.field, col.value, "incident_id", "fi");
        }

        // Filter by access to the incident; 31 means every visibility type is included
        if (filter.visibility.liveVisibleRelationships != 31 && filter.visibility.liveVisibleRelationships != 0
        ||  filter.visibility.deletedVisibleRelationships != 31 && filter.visibility.deletedVisibleRelationships != 0) {

            // Live and deleted masks are checked together bit by bit. For example, live=3 with
            // deleted=0 passes the check, because 3 is neither 0 nor 31, and the group gets the
            // owner predicate from bit 1 and both share predicates from bit 2. live=31 with
            // deleted 0 skips the group entirely.
            StringUtil.Joiner outerJoiner  = new StringUtil.Joiner(" and (", " or ", ") ");

            // Predicates are appended straight to queryConditions instead of through and(). The
            // joiner's opening, separator and closing strings make them one parenthesised OR
            // group, in which any single relationship admits an incident.
            StringBuilder conditions = queryBuilder.queryConditions;

            if ((filter.visibility.liveVisibleRelationships & 1) != 0
            ||  (filter.visibility.deletedVisibleRelationships & 1) != 0) {
                conditions.append(outerJoiner);

                conditions.append("(").append(
                    DaoUtil.userOwnsObjectPredicate(params.userId(), "fi.owner_id")
                ).append(")");
            }
            if ((filter.visibility.liveVisibleRelationships & 2) != 0
            ||  (filter.visibility.deletedVisibleRelationships & 2) != 0) {
                // Bit 2 adds two alternatives: an explicit share row in incident_share, and an
                // automatic share based on the incident's owner.
                conditions.append(outerJoiner);
                conditions.append("(").append(
                    DaoUtil.userIsExplicitShareeFromObjectPredicate(params.userId(), "incident_share", "user_id", "incident_id = fi.id")
                ).append(")");

                conditions.append(outerJoiner);
                conditions.append("(").append(
                    DaoUtil.userIsAutoShareeFromObjectPredicate(params.userId(), "fi.owner_id")
                ).append(")");
            }
            if ((filter.visibility.liveVisibleRelationships & 8) != 0
            ||  (filter.visibility.deletedVisibleRelationships & 8) != 0) {
                conditions.append(outerJoiner);
                conditions.append("(").append(
                    DaoUtil.userSupervisesObjectPredicate(params.userId(), "fi.owner_id")
                ).append(")");
            }
            // Closes the OR group opened by the first predicate appended.
            conditions.append(outerJoiner.close());
        }
        return queryBuilder;
    }

    /**
     * The LinkedHashMap keyed by field keeps at most one column per field, in insertion order.
     * Only the incident label contributes, and only when makeIncidentLabelValue returns non-null.
     */
    private List<CustomFieldColumn> buildCustomFieldColumns(RedactionProjectFilter filter) {
        Map<CustomField, CustomFieldColumn> includedFields = new LinkedHashMap<>();
        Variant.Pair incidentLabelValue = filter.makeIncidentLabelValue();
        if (incidentLabelValue != null) {
            includedFields.put(
                filter.incidentLabelField,
                new CustomFieldColumn(filter.incidentLabelField, incidentLabelValue)
            );
        }

        return new ArrayList<>(includedFields.values());
    }

    /**
     * Get the redaction project with the given ID, with its associations initialised.
     *
     * @return redaction project with desired ID, or null if no such exists.
     */
    public RedactionProject getInitialized(Long id) {
        // get may return null, and initialiseRedactionProject returns early on null, so this
        // returns null for an unknown id.
        RedactionProject redactionProject = get(id);
        initialiseRedactionProject(redactionProject);
        return redactionProject;
    }

    public RedactionProject findByProjectId(String projectId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);
            preds.add(cb.equal(root.get(RedactionProject_.projectId), projectId));
        });
        // At most one match is expected because of PROJECT_ID_INDEX; a missing project passes
        // through initialisation as null.
        RedactionProject project = findUniqueByCriteria(query);
        initialiseRedactionProject(project);
        return project;
    }

    /**
     * No initialiseRedactionProject call follows, so only fetchBuilder's associations are loaded
     * and the original clip's device is not.
     */
    public List<RedactionProject> findByVideoId(String videoId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);
            preds.add(cb.equal(root.get(RedactionProject_.videoId), videoId));
        });
        return findByCriteria(query);
    }

    /**
     * If there are multiple projects for a clip, resolve it by getting the one
     * that was most recently updated.
     *
     * @return The RedactionProject which originated the clip, or null
     */
    public RedactionProject findForClip(long clipId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);

            // Several projects can use the same original clip; the most recently
            // updated one comes first.
            Predicate originalClipPredicate = cb.equal(root.get(RedactionProject_.originalClip).get(IncidentVideoClip_.id), clipId);
            Predicate composedClipPredicate = cb.equal(root.get(RedactionProject_.composedClip).get(IncidentVideoClip_.id), clipId);

            preds.add(cb.or(originalClipPredicate, composedClipPredicate));
            cq.orderBy(cb.desc(root.get(RedactionProject_.lastUpdatedTimestamp)));
        });
        List<RedactionProject> results = findByCriteria(query);
        if (results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    public RedactionProject findForClipInRedactedClips(long clipId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            root.fetch(RedactionProject_.incident, JoinType.INNER);
            root.fetch(RedactionProject_.originalClip, JoinType.INNER);
            root.fetch(RedactionProject_.composedClip, JoinType.LEFT);
            root.fetch(RedactionProject_.owner, JoinType.LEFT);
            // redactedClips is joined rather than fetched so its redacted clip can appear in the
            // predicate; the collection itself is not loaded by this query.
            JpaListJoin<RedactionProject, RedactionProjectRender> redactedClips = root.join(RedactionProject_.redactedClips, JoinType.LEFT);

            JpaPredicate originalClipPredicate = cb.equal(root.get(RedactionProject_.originalClip).get(IncidentVideoClip_.id), clipId);
            JpaPredicate redactedClipPredicate = cb.equal(redactedClips.get(RedactionProjectRender_.redactedClip).get(IncidentVideoClip_.id), clipId);
            JpaPredicate composedClipPredicate = cb.equal(root.get(RedactionProject_.composedClip).get(IncidentVideoClip_.id), clipId);

            preds.add(cb.or(originalClipPredicate, redactedClipPredicate, composedClipPredicate));
        });
        // A clip may match in any of three roles (original, composed or redacted), and a single
        // project is expected across them.
        return findUniqueByCriteria(query);
    }

    /**
     * Returns every project on the incident with fetchBuilder's associations loaded, without
     * further initialisation.
     */
    public List<RedactionProject> findForIncident(long incidentId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);
            JpaPredicate matchesIncident = cb.equal(root.get(RedactionProject_.incident).get(Incident_.id), incidentId);
            preds.add(matchesIncident);
        });
        return this.findByCriteria(query);
    }

    public RedactionProject findByExportJobId(long exportJobId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);
            preds.add(cb.equal(root.get(RedactionProject_.exportJobId), exportJobId));
        });
        RedactionProject project = findUniqueByCriteria(query);
        initialiseRedactionProject(project);
        return project;
    }

    private void fetchBuilder(JpaRoot<RedactionProject> root) {
        root.fetch(RedactionProject_.incident, JoinType.INNER);
        root.fetch(RedactionProject_.originalClip, JoinType.INNER);
        root.fetch(RedactionProject_.composedClip, JoinType.LEFT);
        root.fetch(RedactionProject_.redactedClips, JoinType.LEFT);
        root.fetch(RedactionProject_.owner, JoinType.LEFT);
    }

    /**
     * Loads all projects of the incident with the incident, clips, renders and owner fetched in
     * the same query.
     */
    public List<RedactionProject> findProjectsForIncident(long incidentId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);

            JpaPredicate matchesIncident =
                cb.equal(root.get(RedactionProject_.incident).get(Incident_.id), incidentId);

            preds.add(matchesIncident);
        });

        return this.findByCriteria(query);
    }

    public Optional<RedactionProject> findProjectForOriginalIncidentClip(long incidentId, long originalClipId) {
        JpaCriteriaQuery<RedactionProject> query = buildCriteriaQuery((cb, cq, root, preds) -> {
            fetchBuilder(root);

            JpaPredicate matchesIncident =
                    cb.equal(root.get(RedactionProject_.incident).get(Incident_.id), incidentId);
            JpaPredicate matchesVideo =
                    cb.equal(root.get(RedactionProject_.originalClip).get(IncidentVideoClip_.id), originalClipId);

            preds.add(matchesIncident, matchesVideo);
        });

        // Several projects can share an incident and original clip; the one with the latest
        // createdTimestamp is returned, or an empty Optional when none match.
        return this.findByCriteria(query).stream().max(Comparator.comparing(RedactionProject::getCreatedTimestamp));
    }

    /**
     * Initialise the object graph.
     */
    private static void initialiseRedactionProject(RedactionProject redactionProject) {
        // Returning on null lets finders pass a missing result straight through.
        if (redactionProject == null) {
            return;
        }

        // Initialise these object sets to prevent LazyInitializationException when they are accessed...
        Hibernate.initialize(redactionProject.getOriginalClip());
        // The original clip is dereferenced to reach its device, so this expects the project to
        // have an original clip.
        Hibernate.initialize(redactionProject.getOriginalClip().getDevice());
        Hibernate.initialize(redactionProject.getComposedClip());
        Hibernate.initialize(redactionProject.getRedactedClips());
        Hibernate.initialize(redactionProject.getOwner());
    }

    /**
     * @param apiKey An API key to check existence for.
     * @return true if the provided <code>apiKey</code> exists for a RedactionProject.
     */
    public boolean existsForApiKey(String apiKey) {
        // Counts matching rows instead of loading them; any count above zero means the key is in
        // use.
        return countByCriteria((cb, cq, root, preds) -> {
            preds.add(cb.equal(root.get(RedactionProject_.callbackApiKey), apiKey));
        }) > 0;
    }

    /**
     * Checks existence with a count query on the id instead of loading the entity.
     */
    @Override
    public boolean exists(Long id) {
        return countByCriteria((cb, cq, root, preds) -> {
            preds.add(cb.equal(root.get(RedactionProject_.id), id));
        }) > 0;
    }
}
