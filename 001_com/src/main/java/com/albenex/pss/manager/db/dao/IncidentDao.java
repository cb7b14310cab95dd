/*
 * Reads and writes Incident entities through the DAO base class and builds the SQL that lists
 * incident summaries. Single-incident lookups use criteria queries, and getWithJoins and
 * findBySignature then load the lazy associations so the entity can be used after loading. A
 * listing runs in stages. doFind wraps the id subquery from findGetFilterSql in an outer select
 * that adds owner details, clip counts and the caller's relationship bits, and find then indexes
 * the summaries by id and, if asked, merges in custom field values and clip operator rows in
 * batches of 500. One ParamBuilder collects every bound value while the SQL text grows, and it
 * applies them all to the final query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.dao.DaoUtil.ParamBuilder;
import com.albenex.pss.manager.db.dao.DaoUtil.QueryBuilder;
import com.albenex.pss.manager.db.dao.DaoUtil.SqlQueryExpressionVisitor;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.incident.BuiltInFunctionExpression;
import com.albenex.pss.manager.incident.IdentifierExpression;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentAttachment;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IncidentVideoClip_;
import com.albenex.pss.manager.model.Incident_;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

import static com.albenex.pss.manager.db.dao.DaoUtil.appendColumnFilterSql;
import static com.albenex.pss.manager.db.dao.DaoUtil.userIsAutoShareeFromObjectPredicate;
import static com.albenex.pss.manager.db.dao.DaoUtil.userIsExplicitShareeFromObjectPredicate;
import static com.albenex.pss.manager.db.dao.DaoUtil.userOwnsObjectPredicate;
import static com.albenex.pss.manager.db.dao.DaoUtil.userSupervisesObjectPredicate;

/**
 * Data access for incidents. The save and update overrides add a timestamp and a boolean property
 * check, and the imported variants bypass both.
 */
public class IncidentDao extends DAO<Incident> {
    public static final Log LOG = Log.makeLog();

    /**
     * Sort choices for listings. addOrder and findSetPageFetchConditions map each value to the
     * timestamp column they sort or page on, with id descending as the tiebreak.
     */
    public enum IncidentOrder {
        MOST_RECENTLY_CREATED,
        MOST_RECENTLY_UPDATED;
    }

    /**
     * Used wherever a null order is passed, by both addOrder and findSetPageFetchConditions, so
     * that list order and page boundaries agree.
     */
    public static final IncidentOrder DEFAULT_ORDER = IncidentOrder.MOST_RECENTLY_CREATED;

    public IncidentDao() {
        super(Incident.class);
    }

    // return null if no incident contains that clip
    public Incident get(IncidentVideoClip clip) {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Joins the clips collection and matches on the clip's id, so the query finds the
            // incident that holds that clip.
            predicates.add(builder.equal(root.join(Incident_.clips).get(IncidentVideoClip_.id), clip.getId()));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Returns the incident with the given ID, or <b>null</b>.
     *
     * @param id the ID of the incident to return
     * @return the referenced incident or {@code null} if
     * it was not found
     */
    public Incident get(long id) {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(Incident_.id), id));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Loads the incident, then forces its lazy data and that of each direct child incident.
     * Grandchildren are not walked. Returns null when get finds nothing.
     */
    public Incident getWithJoins(long id) {
        Incident incident = get(id);
        if (incident == null) {
            return null;
        }

        initializeIncident(incident);
        for (Incident childIncident: incident.getChildIncidents()) {
            initializeIncident(childIncident);
        }
        return incident;
    }

    /**
     * Touches each lazy association a caller may read later: clip devices, each video file's
     * device and operator, the custom properties with their field conditions and validators, the
     * shares, the owner and each attachment's file.
     */
    private void initializeIncident(Incident incident) {
        for (IncidentVideoClip clip : incident.getClips()) {
            Hibernate.initialize(clip.getDevice());
            for (VideoFile vf : clip.getVideoFiles()) {
                Hibernate.initialize(vf.getDevice());
                Hibernate.initialize(vf.getOperator());
            }
        }
        // Reuses the list-based loader with a one-element list, which also runs the boolean
        // property check against the stored values.
        loadProperties(Collections.singletonList(incident));
        Hibernate.initialize(incident.getShares());
        Hibernate.initialize(incident.getOwner());

        for (IncidentAttachment ia : incident.getAttachments()) {
            Hibernate.initialize(ia.getAttachedFile());
        }
    }

    /** Used to fetch specific deleted incidents, with their clips, for the reinstate operation.
     */
    public List<Incident> getIncidentsForReinstating(List<Long> incidentIds) {
        // A native query that only matches rows that have a deletion time stamp, so live incidents
        // named in the list are left out. The ids are joined with commas into the IN clause. The
        // left join yields one row per clip, and addJoin maps the ivc columns into i.clips so the
        // clips come back already fetched.
        return findByQueryWithFetchJoins(
            createSQLQuery(
                "select {i.*}, {ivc.*} from incident i"
                    + " left outer join incident_video_clip ivc on i.id = ivc.incident_id"
                    + " where i.deletion_time_stamp is not null and i.id in (" + StringUtil.join(incidentIds, ",") + ")",
                Incident.class,
                "i")
            .addJoin("ivc", "i.clips"));
    }

    /**
     * Passes each incident whose version is greater than startVersionNumber to the processor, in
     * ascending id order, with clips and basestation fetched in the same query.
     */
    public void processAll(long startVersionNumber, QueryResultProcessor<Incident> processor) {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Left fetch joins keep incidents that have no clips or no basestation in the result.
            root.fetch(Incident_.clips, JoinType.LEFT);
            root.fetch(Incident_.basestation, JoinType.LEFT);

            predicates.add(builder.gt(root.get(Incident_.version), startVersionNumber));

            criteriaQuery.orderBy(builder.asc(root.get(Incident_.id)));
        });

        for (Incident incident : findByCriteria(query)) {
            processor.process(incident);
        }
    }

    /**
     * For each incident, initialises the property map and asserts its boolean values. It then
     * initialises each field's conditions and validator so they can be read outside the loading
     * session.
     */
    private void loadProperties(List<Incident> incidents) {
        for (Incident i : incidents) {
            Hibernate.initialize(i.getProperties());
            checkProperties(i, "stored");

            for (CustomField f : i.getProperties().keySet()) {
                Hibernate.initialize(f.getConditions());
                Hibernate.initialize(f.getValidator());
            }
        }
    }

    private void checkProperties(Incident incident, String source) {
        // We currently only support "set" for boolean properties
        for (Map.Entry<CustomField, Variant> e : incident.getProperties().entrySet()) {
            // Only boolean fields are checked, and other value types pass through unchanged.
            if (e.getKey() instanceof CustomBoolField) {
                checkBoolProperty(source, e.getValue());
            }
        }
    }

    /**
     * The check is an assert, so it only runs when assertions are enabled. source only labels the
     * failure message: stored, new or updated.
     */
    private void checkBoolProperty (String source, Variant v) {
        Boolean value = CustomBoolField.value(v);
        assert Boolean.TRUE.equals(value) : "Expected TRUE for " + source + " bool property (as FALSE => no property), got: " + value;
    }

    /**
     * Convenience overload that always merges custom values, never merges clip details and passes
     * no offset.
     */
    public List<IncidentSummary> find(
        IncidentFilter filter,
        List<CustomField> includedCustomFields,
        Integer limit,
        IncidentOrder order) {
        return find(
            filter, limit, null, order, true /*merge custom values*/, includedCustomFields, false /* merge clip details */);
    }

    /**
     * Same as the full overload, with a null offset.
     */
    public List<IncidentSummary> find(
        IncidentFilter filter,
        Integer limit,
        IncidentOrder order,
        boolean mergeCustomFieldValues,
        List<CustomField> includedCustomFields,
        boolean mergeIncidentClipDetials) {
        return find(
            filter, limit, null, order, mergeCustomFieldValues, includedCustomFields, mergeIncidentClipDetials);
    }

    /**
     * Runs the filtered query, then enriches the returned summaries in place. The map and the list
     * hold the same summary objects, so merges that look summaries up by id change the returned
     * list, and the list keeps the query's order.
     */
    public List<IncidentSummary> find(
        IncidentFilter filter,
        Integer limit,
        Integer offset,
        IncidentOrder order,
        boolean mergeCustomFieldValues,
        List<CustomField> includedCustomFields,
        boolean mergeIncidentClipDetails) {
        List<IncidentSummary> incidents = doFind(filter, limit, offset, order);
        // Returning early skips the merge queries, which would otherwise be built with an empty id
        // list.
        if (incidents.isEmpty()) {
            return incidents;
        }

        // Keyed by incident id so that each merge row can be routed to its summary.
        Map<Long, IncidentSummary> incidentMap = new HashMap<>();
        for (IncidentSummary incident: incidents) {
            incidentMap.put(incident.id, incident);
        }
        if (mergeCustomFieldValues) {
            mergeCustomFields(incidentMap, includedCustomFields);
        }
        if (mergeIncidentClipDetails) {
            mergeIncidentClipDetails(incidentMap);
        }
        return incidents;
    }

    private void mergeCustomFields(Map<Long, IncidentSummary> incidentMap, List<CustomField> includedCustomFields) {
        // includedCustomFields acts as a whitelist. Null means every field, and the SQL gets no
        // field restriction. An empty list means none, so the method returns without querying. Any
        // other list adds a field id restriction.
        if (includedCustomFields != null && includedCustomFields.isEmpty()) {
            return;
        }

        // Fetch the custom field data
        String sql = "select incident_id, field.name field_name, " +
            "\"bool\", \"date\", \"text\", \"timestamp\" " +
            "from incident_property prop " +
            "left join custom_field field on field.id = prop.custom_field_id " +
            "where prop.incident_id in (:mergeIds) ";
        // Appended only when a list is given. The matching parameter is bound inside the loop
        // under the same condition, so the two must change together.
        if (includedCustomFields != null) {
            sql += "and field.id in (:includedCustomFieldIds) ";
        }

        // Copied into a list so that it can be sliced with subList per batch.
        List<Long> incidentIds = new ArrayList<>(incidentMap.keySet());

        // Query the incident ids in batches
        int batchSize = 500;
        // Batches of at most 500 keep each IN list bounded. With 1200 ids the slices are [0,500),
        // [500,1000) and [1000,1200).
        for (int lastIndex = 0; lastIndex < incidentIds.size(); lastIndex+= batchSize) {
            int nextIndex = Math.min(lastIndex + batchSize, incidentIds.size());

            // A new query is built for each batch because the id parameter is bound per slice.
            SQLQuery<IncidentFieldRow> query = createSQLQuery(sql, IncidentFieldRow.class);

            query.setParameterList("mergeIds", incidentIds.subList(lastIndex, nextIndex), StandardBasicTypes.LONG);
            if(includedCustomFields != null) {
                List<Long> fieldIds = includedCustomFields.stream().map(SerializableHibernateEntity::getId).collect(Collectors.toList());
                query.setParameterList("includedCustomFieldIds", fieldIds, StandardBasicTypes.LONG);
            }
            // The six scalars match IncidentFieldRow's constructor parameters in order and type,
            // with the id arriving as a Number. A column change must therefore be made in both
            // places.
            query.addScalar("incident_id", StandardBasicTypes.LONG);
            query.addScalar("field_name", StandardBasicTypes.TEXT);
            query.addScalar("bool", StandardBasicTypes.BOOLEAN);
            query.addScalar("date", StandardBasicTypes.LOCAL_DATE);
            query.addScalar("text", StandardBasicTypes.TEXT);
            query.addScalar("timestamp", StandardBasicTypes.TIMESTAMP);

            List<IncidentFieldRow> fieldRows = query.list();

            for (IncidentFieldRow fieldRow: fieldRows) {
                // Rows are matched back by incident id. Each row adds one field value, so an
                // incident with several properties gets several addFieldValue calls.
                IncidentSummary summary = incidentMap.get(fieldRow.incidentId);
                if (summary != null) {
                    // Builds the value from all four typed columns. The Variant constructor takes
                    // text first, which differs from the select order.
                    Variant variant = new Variant(fieldRow.textValue, fieldRow.dateValue, fieldRow.timestampValue, fieldRow.boolValue);
                    summary.addFieldValue(fieldRow.customFieldName, variant);
                }
            }
        }
    }

    /**
     * One row of the property query: an incident id, a field name and the four typed value
     * columns.
     */
    public static class IncidentFieldRow {
        final Long incidentId;
        final String customFieldName;
        final Boolean boolValue;
        final LocalDate dateValue;
        final String textValue;
        final Date timestampValue;

        /**
         * The id comes in as a Number and is narrowed with longValue, so a null id throws here.
         */
        public IncidentFieldRow(Number incidentId, String customFieldName, Boolean boolValue, LocalDate dateValue, String textValue, Date timestampValue) {
            this.incidentId = incidentId.longValue();
            this.customFieldName = customFieldName;
            this.boolValue = boolValue;
            this.dateValue = dateValue;
            this.textValue = textValue;
            this.timestampValue = timestampValue;
        }
    }

    /**
     * Adds one entry per distinct combination of incident, operator username and file start time
     * to the matching summary. The inner joins drop clips without files and files without an
     * operator row, so such clips add nothing.
     */
    private void mergeIncidentClipDetails(Map<Long, IncidentSummary> incidentMap) {
        // Fetch the clip operator and start time data
        String sql = "select distinct clip.incident_id, op.username, vid.start_time_stamp "
            + "from incident_video_clip clip "
                + "inner join incident_video_clip_file ivcf on ivcf.incident_video_clip_id = clip.id "
                + "inner join video_file vid on vid.id = ivcf.video_file_id "
                + "inner join pss_user op on op.id = vid.operator_id "
            + "where clip.incident_id in (:mergeIds)";

        // Same batching as the custom field merge, with slices of at most 500 ids.
        List<Long> incidentIds = new ArrayList<>(incidentMap.keySet());

        // Query the incident ids in batches
        int batchSize = 500;
        for (int lastIndex = 0; lastIndex < incidentIds.size(); lastIndex+= batchSize) {
            int nextIndex = Math.min(lastIndex + batchSize, incidentIds.size());
            // The logged range is inclusive. The first batch of 1200 ids logs rows 0 to 499 of
            // 1200.
            LOG.info(
                "Merging incident clips: rows %s to %s of %s", lastIndex, nextIndex-1, incidentIds.size());

            SQLQuery<IncidentClipRow> query = createSQLQuery(sql, IncidentClipRow.class);
            query.setParameterList("mergeIds", incidentIds.subList(lastIndex, nextIndex), StandardBasicTypes.LONG);

            List<IncidentClipRow> fieldRows = query.list();

            for (IncidentClipRow fieldRow: fieldRows) {
                IncidentSummary summary = incidentMap.get(fieldRow.incidentId);
                if (summary != null) {
                    summary.addClip(fieldRow);
                }
            }
        }
    }

    /**
     * One distinct clip row, passed whole to IncidentSummary.addClip.
     */
    public static class IncidentClipRow {
        public final Long incidentId;
        public final String operatorUsername;
        public final Date startTimeStamp;

        public IncidentClipRow(Number incidentId, String operatorUsername, Date startTimeStamp) {
            this.incidentId = incidentId.longValue();
            this.operatorUsername = operatorUsername;
            this.startTimeStamp = startTimeStamp;
        }
    }

    /**
     * Builds and runs the summary query. It returns an empty list without querying when the
     * visibility is empty, or when no live relationship is granted and no recently deleted limit
     * is set.
     */
    private List<IncidentSummary> doFind(IncidentFilter filter, Integer limit, Integer offset, IncidentOrder order) {
        // Computed first because the filter SQL needs to know which fields are included for value,
        // text and time matching.
        final List<CustomFieldColumn> customFieldColumns = buildCustomFieldColumns(filter);

        if (!filter.visibility.isEmpty() && (filter.visibility.liveVisibleRelationships != 0 || filter.recentlyDeletedLimit != null) ) {
            // Without a user no relationship can be computed, so the column becomes the constant
            // 0.
            boolean includeUser = filter.visibility.user != null;

            // One ParamBuilder serves the outer query and the nested filter SQL, so placeholders
            // stay distinct and every value is bound by a single applyParams call at the end.
            final ParamBuilder params = new ParamBuilder(filter.visibility);

            // numClips comes from the outer-joined clip aggregate appended below, so it is null,
            // not 0, for incidents with no counted clips.
            StringBuilder sql = new StringBuilder(
                "select inc.id, inc.signature, inc.creation_time_stamp as creationTimeStamp, " +
                "inc.edit_time_stamp as editTimeStamp, inc.deletion_time_stamp as deletionTimeStamp, " +
                "owner.username as ownerUsername, owner.display_name as ownerDisplayName, " +
                "cast(clips.num_clips as int) as numClips, restricted, control_state, ");

            if (includeUser) {
                // Combines relationship bits with bitwise OR: an explicit share gives 6 (bits 2
                // and 4), an auto share 2, supervision 8 and ownership 1. An owner who is also
                // explicitly shared gets 1 | 6 = 7. Overlapping bits, such as 2 from both kinds of
                // share, count only once.
                sql.append(
                    "( CASE WHEN " + userIsExplicitShareeFromObjectPredicate(params.userId(), "incident_share", "user_id", "incident_id = inc.id") + " THEN 6 ELSE 0 END | "
                        + "  CASE WHEN " + userIsAutoShareeFromObjectPredicate(params.userId(), "inc.owner_id") + " THEN 2 ELSE 0 END | "
                        + " CASE WHEN " + userSupervisesObjectPredicate(params.userId(), "inc.owner_id") + " THEN 8 ELSE 0 END | "
                        + " CASE WHEN " + userOwnsObjectPredicate(params.userId(), "inc.owner_id") + " THEN 1 ELSE 0 END ) as user_relationship ");
            }
            else {
                sql.append("0 as user_relationship ");
            }

            sql.append("from   incident inc ");
            // The left join keeps incidents whose owner row is missing, with null owner columns.
            sql.append("left join pss_user owner on owner.id = inc.owner_id ");

            // Num clips left join
            sql.append(
                "    left outer join   ( select inc.id, count(*) as num_clips, min(vf.start_time_stamp) as min_media_start_time, max(vf.start_time_stamp) as max_media_start_time  " +
                "  from     incident inc " +
                "      join     incident_video_clip clip on inc.id = clip.incident_id " +
                "      inner join incident_video_clip_file ivcf on ivcf.incident_video_clip_id = clip.id " +
                "      left join video_file vf on ivcf.video_file_id = vf.id " +
                "       WHERE clip.id NOT IN " +
                "           ( SELECT id FROM incident_video_clip WHERE id IN " +
                "               ( SELECT incident_redacted_clip_id FROM redaction_project_render WHERE redaction_project_id IN " +
                "                   ( SELECT id FROM redaction_project WHERE incident_id = inc.id ) " +
                "               ) " +
                "          ) " +
                "   group by inc.id " +
                "  ) clips on inc.id = clips.id ");

            // The clip aggregate appended above counts one row per clip-file link for each
            // incident. It skips clips that are render outputs of the incident's own redaction
            // projects and also gives the earliest and latest file start times. The filter
            // subquery returns parent ids in place of child ids, so a matching child pulls in its
            // parent's row.
            final String querySql = findGetFilterSql(params, filter, order, limit, offset, customFieldColumns);
            sql.append("where inc.id in (").append(querySql).append(") ");

            // The outer query is sorted too, because rows selected through an IN list carry no
            // order from the subquery.
            addOrder(sql, order, "inc");

            SQLQuery<IncidentSummary> query = createSQLQuery(sql.toString(), IncidentSummary.class);
            // Binds every placeholder added during the build, including those added inside
            // findGetFilterSql.
            params.applyParams(query);
            return query.list();
        }

        return new ArrayList<>();
    }

    /**
     * Collects the custom fields the filter touches and merges their flags per field. A field
     * listed in customFields and also in freeTextFields becomes one column that keeps its filter
     * value and has includeInFreeText set. LinkedHashMap keeps first-insertion order, so the
     * column order, and with it the generated SQL, is stable.
     */
    private List<CustomFieldColumn> buildCustomFieldColumns(IncidentFilter filter) {
        Map<CustomField, CustomFieldColumn> includedFields = new LinkedHashMap<>();

        // Filter by fields
        if(filter.customFields != null) {
            for (Map.Entry<CustomField, Variant.Pair> entry : filter.customFields.entrySet()) {
                includedFields.put(entry.getKey(), new CustomFieldColumn(entry.getKey(), entry.getValue()));
            }
        }
        // freetext search
        if (StringUtil.isNotEmpty(filter.freeText)) {
            // Free-text fields are only considered when the free text is non-empty.
            for(CustomField f : filter.freeTextFields) {
                CustomFieldColumn existing = includedFields.get(f);
                if (existing != null) {
                    existing.includeInFreeText = true;
                }
                else {
                    includedFields.put(f, new CustomFieldColumn(f, true, false));
                }
            }
        }
        // time
        if (filter.start != null || filter.end != null) {
            // Time fields are considered when either end of the range is set.
            for(CustomField f : filter.freeTimeFields) {
                CustomFieldColumn existing = includedFields.get(f);
                if (existing != null) {
                    existing.includeInFreeTime = true;
                }
                else {
                    includedFields.put(f, new CustomFieldColumn(f, false, true));
                }
            }
        }

        return new ArrayList<>(includedFields.values());
    }

    /**
     * Appends a descending sort on the chosen timestamp with id descending as the tiebreak. This
     * gives a total order that the keyset paging in findSetPageFetchConditions relies on. A null
     * order falls back to DEFAULT_ORDER.
     */
    private void addOrder(StringBuilder sql, IncidentOrder order, String incAlias) {
        if (order == null) {
            order = DEFAULT_ORDER;
        }

        switch(order) {
            case MOST_RECENTLY_UPDATED:
                sql.append(" order by " + incAlias + ".edit_time_stamp desc, " + incAlias + ".id desc ");
                break;
            case MOST_RECENTLY_CREATED:
                sql.append(" order by " + incAlias + ".creation_time_stamp desc, " + incAlias + ".id desc ");
                break;
        }
    }

    /**
     * Builds the inner id query. Each criterion starts a clause through qb.and or extends the
     * previous clause by appending to qb.queryConditions, and each value becomes a placeholder
     * through par. The select returns coalesce(parent, id), so a matching child yields its
     * parent's id. When limit is set, the sort and limit are applied here, so paging happens on
     * ids before the outer query runs.
     */
    private String findGetFilterSql(
        ParamBuilder par,
        IncidentFilter filter,
        IncidentOrder order,
        Integer limit,
        Integer offset,
        List<CustomFieldColumn> customFieldColumns) {
        QueryBuilder qb = new QueryBuilder("fi", "incident_property", "incident_id", par);
        // Alias fi names the incident table in every condition below.
        qb.query.append("select coalesce( fi.parent_incident_id, fi.id ) from incident fi ");

        // The clip join is added only for criteria that read clip columns: file ids, operators,
        // time range, free text through clip notes, and devices. The outer join keeps incidents
        // without clips. The clip-file join that follows is inner, so file or operator filters
        // drop incidents that have no files.
        if (filter.videoFileIds != null || filter.operators != null || filter.start != null || filter.end != null
            || !StringUtil.isEmpty(filter.freeText) || filter.devices != null) {
            qb.query.append("left outer join incident_video_clip clip on fi.id = clip.incident_id ");
            if (filter.videoFileIds != null || filter.operators != null) {
                qb.query.append("inner join incident_video_clip_file clipf on clipf.incident_video_clip_id = clip.id ");

                if (filter.operators != null) {
                    // get operator ids
                    ArrayList<Long> ids = new ArrayList<>(filter.operators.size());
                    for (PssUserOrGroup operator : filter.operators) {
                        ids.add(operator.getId());
                    }
                    String param = par.addParam(ids, StandardBasicTypes.LONG);
                    // Operators are matched in the join condition, so only clip files from one of
                    // the listed operators survive the inner join.
                    qb.query.append("inner join video_file vf on clipf.video_file_id = vf.id and vf.operator_id IN ("+param+")");
                }
            }
        }
        // Basics
        if (filter.id != null) {
            qb.and("fi.id = " + par.addParam(filter.id.longValue()));
        }

        // Deleted rows are allowed only when a recently deleted limit is set and some deleted
        // relationship is visible. With no live relationships, only deletions at or after the
        // limit match. Otherwise live rows match as well. In every other case deleted incidents
        // are excluded.
        if (filter.recentlyDeletedLimit != null && filter.visibility.deletedVisibleRelationships != 0) {
            if (filter.visibility.liveVisibleRelationships == 0) {
                qb.and("fi.deletion_time_stamp >= " + par.addParam(filter.recentlyDeletedLimit));
            }
            else {
                qb.and("(fi.deletion_time_stamp is null or fi.deletion_time_stamp >= " + par.addParam(filter.recentlyDeletedLimit) + ") ");
            }
        }
        else {
            qb.and("fi.deletion_time_stamp is null ");
        }

        if (!filter.includePushed) {
            // Control states are compared by enum ordinal, so reordering IncidentControlState
            // changes which stored rows match.
            qb.and("fi.control_state not in (" + IncidentControlState.GONE.ordinal() + ", " + IncidentControlState.CENTRE.ordinal() + ") ");
        }

        if (!filter.includeSiteIncidents) {
            qb.and("fi.control_state <> " + IncidentControlState.SITE.ordinal());
        }

        if (filter.creationStart != null) {
            qb.and("fi.creation_time_stamp >= " + par.addParam(filter.creationStart));
        }
        if (filter.creationEnd != null) {
            qb.and("fi.creation_time_stamp <= " + par.addParam(filter.creationEnd));
        }

        // Relies on the inner clip-file join, which is added above under the same condition.
        if (filter.videoFileIds != null) {
            qb.and("clipf.video_file_id in (" + par.addParam(filter.videoFileIds, StandardBasicTypes.LONG) + ") ");
        }
        if (filter.owners != null) {
            ArrayList<Long> ids = new ArrayList<>(filter.owners.size());
            for (PssUserOrGroup owner : filter.owners) {
                ids.add(owner.getId());
            }
            String param = par.addParam(ids, StandardBasicTypes.LONG);
            qb.and("fi.owner_id in (" + param + ") ");
        }

        // Matches on the device of the left-joined clip, so incidents without clips never match a
        // device filter.
        if (filter.devices != null) {
            ArrayList<Long> ids = new ArrayList<>(filter.devices.size());
            for (Device device : filter.devices) {
                ids.add(device.getId());
            }
            String param = par.addParam(ids, StandardBasicTypes.LONG);
            qb.and("(clip.device_id IN ("+param+")) ");
        }

        // Any share row for the incident counts, whoever it was made for.
        if (filter.onlySharedIncidents) {
            qb.and("exists (select * from incident_share ishare where ishare.incident_id = fi.id)");
        }

        // Requires a share to the logged-in user created at or after that user's last share
        // acknowledgement time. loggedInUserStats must be set when this flag is on.
        if (filter.newlyShared) {
            qb.and("exists (select * from incident_share ishare where ishare.incident_id = fi.id " +
                                "AND ishare.user_id = " + par.addParam(filter.loggedInUserStats.getUser().getId().longValue())
                                + " AND ishare.creation_time >= " + par.addParam(filter.loggedInUserStats.getLastIncidentShareAckTime()) + ")");
        }

        // Requires the logged-in user to own the incident and the last owner change to be at or
        // after the user's last acknowledgement of owner changes.
        if (filter.newlyOwned) {
            qb.and("fi.owner_id = " + par.addParam(filter.loggedInUserStats.getUser().getId().longValue()) +
                       " AND fi.last_owner_change_time >= " + par.addParam(filter.loggedInUserStats.getLastIncidentOwnerChangeTime())+" ");
        }


        if(filter.onlyExternalLink){
            // The exists clause is opened by qb.and and closed by a raw append, so the optional
            // expiry check lands inside the subquery. The expiry date is compared with the
            // placeholder from getNowParam.
            qb.and("exists (select * from temporary_access_url ext where ext.incident_id = fi.id");

            if(filter.onlyActiveExternalLink){
               qb.queryConditions.append(" and ext.expiry_date >= "+ par.getNowParam());
            }
            qb.queryConditions.append(")");
        }

        // Visibility
        boolean perRelationshipDeletedFiltering =
            filter.visibility.deletedVisibleRelationships != 0 &&
                filter.visibility.liveVisibleRelationships != 0 &&
                filter.visibility.deletedVisibleRelationships != filter.visibility.liveVisibleRelationships;

        // Narrows to live only or deleted only when one side grants no relationship. When both
        // sides are non-zero, the per-relationship branches below decide.
        if (filter.visibility.deletedVisibleRelationships == 0) {
            qb.and("fi.deletion_time_stamp is null");
        }
        else if (filter.visibility.liveVisibleRelationships == 0) {
            qb.and("fi.deletion_time_stamp is not null");
        }

        // Check if the user is trying to use all relationships for live or deleted
        if ((filter.visibility.liveVisibleRelationships == 31 || filter.visibility.liveVisibleRelationships == 0)
            && (filter.visibility.deletedVisibleRelationships == 31 || filter.visibility.deletedVisibleRelationships == 0)) {
            // Unless all restricted incidents are included, only show restricted ones the user owns or is shared
            if (!filter.includeAllRestricted) {
                // When each side has every relationship (31) or none (0), restriction is the only
                // visibility rule left: the incident must be unrestricted, owned by the user, or
                // explicitly shared with them. For example, live 31 with deleted 0 takes this
                // branch.
                qb.and("(fi.restricted " + D.isFalse() +
                           " OR " + userOwnsObjectPredicate(par.userId(), "fi.owner_id") +
                           " OR " + userIsExplicitShareeFromObjectPredicate(par.userId(), "incident_share", "user_id", "incident_id = fi.id") + ")");
            }
        } else {
            // Match any of the selected relationships, each with its own deleted and restricted checks
            StringUtil.Joiner outerJoiner = new StringUtil.Joiner(" and (", " or ", ") ");
            // Appending outerJoiner before each term and its close() at the end builds one group
            // from the strings it was created with, so the chosen relationships become a single
            // AND-ed set of OR-ed alternatives.
            StringBuilder conditions = qb.queryConditions;

            // Bit 1 is ownership. Owners see their restricted incidents, so no restricted check is
            // added here.
            if ((filter.visibility.liveVisibleRelationships & 1) != 0 || (filter.visibility.deletedVisibleRelationships & 1) != 0) {
                conditions.append(outerJoiner);
                conditions.append("(");
                conditions.append(userOwnsObjectPredicate(par.userId(), "fi.owner_id"));

                // Deletion checks per relationship apply only when both masks are non-zero and
                // differ, and only for a bit set in one mask but not the other. Example: with live
                // 3 and deleted 1, bit 1 is in both, so ownership gets no deletion check, while
                // bit 2 is live only, so the share terms get deletion_time_stamp is null.
                if (perRelationshipDeletedFiltering && (filter.visibility.liveVisibleRelationships & 1) != (filter.visibility.deletedVisibleRelationships & 1)) {
                    if ((filter.visibility.liveVisibleRelationships & 1) != 0) {
                        conditions.append(" and fi.deletion_time_stamp is null");
                    }
                    else {
                        conditions.append(" and fi.deletion_time_stamp is not null");
                    }
                }
                conditions.append(")");
            }
            // Bit 2 adds two OR terms. Explicit sharees can see restricted incidents. Auto sharees
            // are limited to unrestricted ones unless includeAllRestricted is set.
            if ((filter.visibility.liveVisibleRelationships & 2) != 0 || (filter.visibility.deletedVisibleRelationships & 2) != 0) {
                conditions.append(outerJoiner);
                conditions.append("(");
                conditions.append(userIsExplicitShareeFromObjectPredicate(par.userId(), "incident_share", "user_id", "incident_id = fi.id"));
                if(perRelationshipDeletedFiltering && (filter.visibility.liveVisibleRelationships & 2) != (filter.visibility.deletedVisibleRelationships & 2)) {
                    if ((filter.visibility.liveVisibleRelationships & 2) != 0) {
                        conditions.append(" and fi.deletion_time_stamp is null");
                    }
                    else {
                        conditions.append(" and fi.deletion_time_stamp is not null");
                    }
                }
                conditions.append(")");
                conditions.append(outerJoiner);
                conditions.append("(");
                conditions.append(userIsAutoShareeFromObjectPredicate(par.userId(), "fi.owner_id"));
                if(perRelationshipDeletedFiltering && (filter.visibility.liveVisibleRelationships & 2) != (filter.visibility.deletedVisibleRelationships & 2)) {
                    if ((filter.visibility.liveVisibleRelationships & 2) != 0) {
                        conditions.append(" and fi.deletion_time_stamp is null");
                    }
                    else {
                        conditions.append(" and fi.deletion_time_stamp is not null");
                    }
                }
                if (!filter.includeAllRestricted) {
                    conditions.append(" and fi.restricted " + D.isFalse());
                }
                conditions.append(")");
            }
            // Bit 8 is supervision of the owner. Restricted incidents are excluded unless
            // includeAllRestricted is set.
            if ((filter.visibility.liveVisibleRelationships & 8) != 0 || (filter.visibility.deletedVisibleRelationships & 8) != 0) {
                conditions.append(outerJoiner);
                conditions.append("(");
                conditions.append(userSupervisesObjectPredicate(par.userId(), "fi.owner_id"));
                if(perRelationshipDeletedFiltering && (filter.visibility.liveVisibleRelationships & 8) != (filter.visibility.deletedVisibleRelationships & 8)) {
                    if ((filter.visibility.liveVisibleRelationships & 8) != 0) {
                        conditions.append(" and fi.deletion_time_stamp is null");
                    }
                    else {
                        conditions.append(" and fi.deletion_time_stamp is not null");
                    }
                }
                if (!filter.includeAllRestricted) {
                    conditions.append(" and fi.restricted " + D.isFalse());
                }
                conditions.append(")");
            }
            // When the user selects all relationships for live/deleted checking deleted stamp is enough
            if (filter.visibility.liveVisibleRelationships == 31 || filter.visibility.deletedVisibleRelationships == 31) {
                conditions.append(outerJoiner);
                conditions.append("(");
                if (filter.visibility.liveVisibleRelationships == 31) {
                    conditions.append("fi.deletion_time_stamp is null");
                } else {
                    conditions.append("fi.deletion_time_stamp is not null");
                }
                if (!filter.includeAllRestricted) {
                    conditions.append(" and fi.restricted " + D.isFalse());
                }
                conditions.append(")");
            }
            // Close up the list
            conditions.append(outerJoiner.close());
        }

        // Custom fields template filter
        for (CustomFieldColumn col : customFieldColumns) {
            // Adds each included field's own value filter. Columns whose value is null add
            // nothing, because findAppendPropertyFilterSql returns early.
            findAppendPropertyFilterSql(qb, col.field, col.value, null, null);
        }

        // Free text search
        if (StringUtil.isNotEmpty(filter.freeText)) {
            // The glob is converted to a LIKE pattern once and bound as a single parameter that
            // every ilike term reuses. The group opened here stays open while custom text columns
            // are appended as further or-terms, and it is closed below.
            String param = par.addParam(SqlUtil.globToLike(filter.freeText));
            qb.and("("
                       + D.ilike("clip.notes", param)
                       + " or " + D.ilike("fi.signature ", param));
            for (CustomFieldColumn col : customFieldColumns) {
                // Derived fields are skipped. Only non-derived fields are matched through a
                // property alias here.
                if (col.includeInFreeText && !col.field.isDerived()) {
                    qb.queryConditions.append(" or " + D.ilike(qb.getCustomFieldTableAlias(col.field) + ".text", param));
                }
            }
            qb.queryConditions.append(") ");
        }

        // Time search
        if (filter.start != null || filter.end != null) {
            // qb.and opens the group and the terms are appended raw, so the clip overlap and each
            // custom time field form one OR group. Example: with start S and end E, a date field
            // gives (clip.end_time_stamp >= S and clip.start_time_stamp <= E) or (alias.date >= S
            // and alias.date <= E).
            qb.and("(");
            StringBuilder conditions = qb.queryConditions;

            // Each bound end of the range gets one placeholder, which every term reuses.
            String parStart = filter.start == null ? null : par.addParam(filter.start);
            String parEnd = filter.end == null ? null : par.addParam(filter.end);
            if (filter.start != null && filter.end != null) {
                // 1) Need incident to overlap clip: (clip1.end_time >= start && clip1.start <= end)
                conditions.append(
                    "(clip.end_time_stamp >= " + parStart + " and clip.start_time_stamp <= " + parEnd+") ");
            }
            else if (filter.start != null) {
                conditions.append("(clip.end_time_stamp >= " + parStart + ") ");
            }
            else if (filter.end != null) {
                conditions.append("(clip.start_time_stamp <= " + parEnd + ") ");
            }

            // Or: any time related custom field is within the range
            for (CustomFieldColumn col : customFieldColumns) {
                if (col.includeInFreeTime && !col.field.isDerived()) {
                    conditions.append("or ");
                    String propAlias = qb.getCustomFieldTableAlias(col.field);
                    // Date-typed fields compare the date column. Every other type compares the
                    // timestamp column.
                    String prop = propAlias
                        + (col.field.getValueType() == CustomField.CustomFieldValueType.DATE ? ".date" : ".timestamp");
                    if (filter.start != null && filter.end != null) {
                        conditions.append(
                            "( " + prop + " >= " + parStart + " and " + prop + " <= " + parEnd + ") ");
                    }
                    else if (filter.start != null) {
                        conditions.append(prop + " >= " + parStart + " ");
                    }
                    else if (filter.end != null) {
                        conditions.append(prop + " <= " + parEnd + " ");
                    }
                }
            }

            conditions.append(") ");
        }

        // A count of 0 or less must also match incidents with no clips, because the grouped clip
        // count is null for them. For example, a count of 0 with "=" gives "(num_clips IS NULL) OR
        // (num_clips = 0)". A positive count requires a non-null value.
        if (Objects.nonNull(filter.clipNumberCondition) && filter.clipNumberCondition.enabled()) {
            // Counts clip-file rows for the incident and skips render outputs of its redaction
            // projects, the same rules as the numClips aggregate in doFind. An incident with no
            // such rows makes the grouped subquery return no row, which compares as null.
            final String numClips = "(select count(*) from incident_video_clip nclip"
                + " inner join incident_video_clip_file nivcf on nivcf.incident_video_clip_id = nclip.id"
                + " where nclip.incident_id = fi.id and nclip.id not in"
                + " ( select id from incident_video_clip where id in"
                + " ( select incident_redacted_clip_id from redaction_project_render where redaction_project_id in"
                + " ( select id from redaction_project where incident_id = fi.id ) ) )"
                + " group by nclip.incident_id)";
            // Example: count 3 with operator ">" gives ((n IS NOT NULL) AND (n > 3)), where n is
            // the count subquery.
            final String term = String.format(
                "(( %s IS %s ) %s ( %s %s %d ))",
                numClips,
                filter.clipNumberCondition.count() <= 0 ? "NULL" : "NOT NULL",
                filter.clipNumberCondition.count() <= 0 ? "OR" : "AND",
                numClips,
                filter.clipNumberCondition.operator(),
                filter.clipNumberCondition.count());
            qb.and(term);
        }

        if(filter.advancedFilter != null){
            // The visitor writes the advanced expression's SQL into the same builder, reusing its
            // alias and parameters.
            IncidentExpressionVisitor visitor = new IncidentExpressionVisitor(qb);
            filter.advancedFilter.accept(visitor);
        }

        // Patch in the 'batched limit' load part if needed
        findSetPageFetchConditions(qb, filter, order);

        if (limit != null) {
            // The sort must come before the limit and match the outer query's order so that pages
            // line up. A missing offset binds 0. Example: limit 50 with offset 100 takes rows 101
            // to 150 of the sorted subquery.
            addOrder(qb.queryConditions, order, "fi");
            qb.queryConditions.append(" " + D.limitWithOffset(par.addParam(limit.intValue()), par.addParam(offset == null ? 0L : offset)));
        }

        return qb.buildSql();
    }

    /**
     * Keyset paging: continues after the last row of the previous batch under the same descending
     * order, and is off when the last id is null or 0. Example: creation order, last value T and
     * last id 42 give (creation_time_stamp < T or (creation_time_stamp = T and id < 42)), so ties
     * on the timestamp are broken by id.
     */
    private void findSetPageFetchConditions(QueryBuilder qb, IncidentFilter filter, IncidentOrder order) {
        if (filter.batchFetchLastId == null || filter.batchFetchLastId == 0) {
            return;
        }
        if (order == null) {
            order = DEFAULT_ORDER;
        }

        String orderField;
        switch ( order){
            case MOST_RECENTLY_UPDATED:
                orderField = qb.column("edit_time_stamp");
                break;
            case MOST_RECENTLY_CREATED:
                orderField = qb.column("creation_time_stamp");
                break;
            // Any new IncidentOrder value must be added here as well as in addOrder.
            default: throw new IncompatibleClassChangeError();
        }
        // batchFetchLastValue must be the sort column's value for the last row fetched, under the
        // chosen order.
        String lastFetchDate = qb.params.addParam(filter.batchFetchLastValue);
        String lastFetchId = qb.params.addParam(filter.batchFetchLastId.longValue());

        qb.and("("+orderField + " < " + lastFetchDate + " or ( " +
                   orderField + " =" + lastFetchDate + " and " +
                   qb.column("id") + " < " +
                   lastFetchId + " ))");
    }

    /**
     * Appends the filter for one field value. Built-in field types map to incident columns, and
     * user-defined fields go to DaoUtil's property handling. A null value adds nothing, and any
     * other field type throws UnsupportedOperationException. The incident alias and filter key are
     * parameters, and this class passes null for both.
     */
    public static void findAppendPropertyFilterSql(
        QueryBuilder qb, CustomField field, Variant.Pair value, String customFieldFilterKey,
        String incidentTableAlias) {
        if(value == null) {
            return;
        }

        switch(field.getFieldType()) {
            case CREATION_TIME:
                appendColumnFilterSql(qb, field, "creation_time_stamp", incidentTableAlias, value);
                break;
            case UPDATE_TIME:
                appendColumnFilterSql(qb, field, "edit_time_stamp", incidentTableAlias, value);
                break;
            case SIGNATURE:
                appendColumnFilterSql(qb, field, "signature", incidentTableAlias, value);
                break;
            case USER_DEFINED:
                DaoUtil.appendUserDefinedFieldFilterSql(qb, field, value, customFieldFilterKey);
                break;
            default:
                throw new UnsupportedOperationException("Query on Derived FieldType " + field.getFieldType() + " unsupported");
        }
    }

    /**
     * Stamps the creation time and clears the version, then save adds the edit time, so a new
     * incident gets both stamps from separate Date calls.
     */
    public void add(Incident entity) {
        entity.setCreationTimeStamp(new Date());
        entity.setVersion(null);
        save(entity);
    }

    @Override
    public void save(Incident entity) {
        // The asserts run only with assertions enabled. save expects a new, transient entity, and
        // existing ones go through update.
        assert entity != null;
        assert entity.isTransient();

        checkProperties(entity, "new");
        entity.setEditTimeStamp(new Date());
        super.save(entity);
    }

    /**
     * Saves without the edit stamp or the property check, so an imported incident keeps the values
     * it arrives with.
     */
    public void addImported(Incident entity) {
        super.save(entity);
    }

    @Override
    public void update(Incident entity) {
        // The property check runs before the base update.
        checkProperties(entity, "updated");
        super.update(entity);
    }

    /**
     * Updates without the property check, matching addImported.
     */
    public void updateImported(Incident entity) {
        super.update(entity);
    }

    /**
     * This does not initialise anything within the Hibernate collections
     *
     * @see #findBySignature(Basestation, String, boolean) for initialisation
     */
    public Incident findBySignature(Basestation basestation, String signature) {
        return findBySignature(basestation, signature, false);
    }

    /**
     * Matches on both signature and basestation. With andInitialise set, the incident and its
     * direct children get the same initialisation as in getWithJoins.
     */
    public Incident findBySignature(Basestation basestation, String signature, boolean andInitialise) {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(
                builder.equal(root.get(Incident_.signature), signature),
                builder.equal(root.get(Incident_.basestation), basestation));
        });

        Incident incident = findUniqueByCriteria(query);
        if (incident != null && andInitialise) {
            initializeIncident(incident);
            for (Incident childIncident : incident.getChildIncidents()) {
                initializeIncident(childIncident);
            }
            return incident;
        }
        return incident;
    }

    public List<Incident> findByOwner(PssUserOrGroup owner) {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(Incident_.owner), owner));
        });

        return findByCriteria(query);
    }

    /**
     * Treats a null signature and an empty one alike.
     */
    public List<Incident> findWithNullSignature() {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(
                builder.or(
                    builder.isNull(root.get(Incident_.signature)),
                    builder.equal(root.get(Incident_.signature), "")));
        });

        return findByCriteria(query);
    }

    // The clause includes both the start and the end date
    public int count(Date startDate, Date endDate) {
        // Counts by creation time. The Long from count is narrowed to int.
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.between(root.get(Incident_.creationTimeStamp), startDate, endDate));

            criteriaQuery.select(builder.count(root));
        }, Long.class);

        Long count = findUniqueResult(query);
        return count.intValue();
    }

    /**
     * Returns true when the incident has no video file that is both content-okay and not local.
     * Limit 1 stops at the first such file. An incident with no clips or files also returns true.
     */
    public boolean hasOnlyLocalVideoFiles(Incident incident) {
        String sql =
            "select 1 "
                + " from incident "
                + " join incident_video_clip ivc on incident_id = incident.id "
                + " join incident_video_clip_file ivcf on incident_video_clip_id = ivc.id "
                + " join video_file vf on video_file_id = vf.id "
                + " where incident.id = :incident "
                + " and vf.content_okay" + D.isTrue() + " and vf.content_local" + D.isFalse()
                + " order by incident.id " + D.limit("1");
        return createSQLQuery(sql).setParameter("incident", incident.getId(), StandardBasicTypes.LONG).uniqueResult() == null;
    }

    public List<Incident> findUnsynced(Basestation sourceBasestation) {
        JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Returns incidents in either unsynced state for the given source. A null source is
            // passed as a typed null literal.
            predicates.add(
                builder.equal(root.get(Incident_.sourceBasestation), sourceBasestation == null ? builder.nullLiteral(Basestation.class) : sourceBasestation),
                root.get(Incident_.syncState).in(IncidentSyncState.COMMIT_UNSYNCED, IncidentSyncState.TRANSFERRED_UNSYNCED));
        });

        return findByCriteria(query);
    }

    /**
     * Supplies the incident table's column and table names to the shared expression visitor and
     * maps the built-in fields and functions to incident columns. Anything else goes to the base
     * class.
     */
    static class IncidentExpressionVisitor extends SqlQueryExpressionVisitor {
        IncidentExpressionVisitor(QueryBuilder qb) {
            super(qb);
        }

        @Override
        String getOwnerColumnName() {
            return "owner_id";
        }

        @Override
        String getDeletedColumnName() {
            return "deletion_time_stamp";
        }

        @Override
        String getRestrictedColumnName() {
            return "restricted";
        }

        @Override
        String getSharedTableName() {
            return "incident_share";
        }

        @Override
        String getSharedFkColumnName() {
            return "incident_id";
        }

        @Override
        public void visit(IdentifierExpression e) {
            CustomField field = e.getIdentifier();
            switch (field.getFieldType()) {
                case CREATION_TIME:
                    queryConditions.append(builder.column("creation_time_stamp"));
                    break;
                case UPDATE_TIME:
                    queryConditions.append(builder.column("edit_time_stamp"));
                    break;
                case SIGNATURE:
                    queryConditions.append(builder.column("signature"));
                    break;
                default: super.visit(e);
            }
        }

        @Override
        public void visit(BuiltInFunctionExpression e) {
            switch (e.getFunction()) {
                case AT_CENTRE:
                    // Uses control-state ordinals, like the includePushed and includeSiteIncidents
                    // filters in findGetFilterSql.
                    queryConditions.append("("
                        + builder.column("control_state")
                        + " in ("+ IncidentControlState.GONE.ordinal()+", "+IncidentControlState.CENTRE.ordinal()+"))");
                    break;
                case AT_CENTRE_OR_LOCAL:
                    queryConditions.append("("
                        + builder.column("control_state") + " <> " + IncidentControlState.SITE.ordinal() + ")");
                    break;
                case HAS_EXTERNAL_LINK:
                    queryConditions.append(
                        "exists (select * from temporary_access_url tau where tau.incident_id = "
                            + builder.column("id") + ")");
                    break;
                case HAS_ACTIVE_EXTERNAL_LINK:
                    queryConditions.append(
                            "exists (select * from temporary_access_url tau where tau.incident_id = "
                                + builder.column("id")
                                + " and tau.expiry_date >= "
                                + params.getNowParam()
                                + ")");
                    break;
                case IS_CHILD:
                    queryConditions.append(
                        builder.column("parent_incident_id") +" is not null"
                    );
                    break;
                case MEDIA_EARLIEST_START_TIME:
                    appendClipStartTimeConditions(true);
                    break;
                case MEDIA_LATEST_START_TIME:
                    appendClipStartTimeConditions(false);
                    break;
                default: super.visit(e);
            }
        }
        /**
         * Appends only the bare name min_media_start_time or max_media_start_time, which the clip
         * aggregate in doFind produces. No table alias is added.
         */
        private void appendClipStartTimeConditions(boolean earliest) {
            queryConditions.append(earliest ? "min" : "max").append("_media_start_time");
        }
    }

    public List<Incident> findStalledIncidentsForCleanup(int limit, DeletionPolicy policy, Date now) {
        // Selects deleted incidents still in COMMIT_UNSYNCED or TRANSFERRING whose deletion time
        // plus the policy's keep period is at or before now. At most limit rows are returned.
        String sql = "select i.* from incident i "
            + " where deletion_time_stamp is not null "
            + " and " + D.addSeconds("deletion_time_stamp", policy.getKeepForSecsAfterRemovedFromIncident()) + " <= :now "
            + " and sync_state in ("+IncidentSyncState.COMMIT_UNSYNCED.ordinal() + ", "+IncidentSyncState.TRANSFERRING.ordinal() + ")";

        SQLQuery<Incident> query = createSQLQuery(sql, entityClass);
        query.setMaxResults(limit);
        query.setParameter("now", now, StandardBasicTypes.TIMESTAMP);

        return query.list();
    }

    @Override
    public void deleteAll() {
        // Deletes only top-level incidents, that is, those with no parent, in batches of 100.
        final JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isNull(root.get(Incident_.parentIncident)));
        });

        findAndDeleteByCriteria(100, query);
    }
}
