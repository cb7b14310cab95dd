/*
 * Reads, counts, inserts and deletes audit log entries, using criteria queries for filtered
 * searches and native SQL for bulk inserts, purges and report scans. The main search path runs
 * from find or process through createSearchCriteria, which builds the query, into applyPredicates
 * and applyOrder. When translations are fetched, filtering, ordering and the page-size limit are
 * applied inside an id subquery, and the outer query fetch-joins the related rows for those ids.
 * Paging by a start entity id relies on the order keys in applyOrder and the keyset predicates in
 * applyPredicates matching each other. Native queries compare the event_type column against
 * EventType ordinals, so reordering that enum changes which rows they match.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.OrderableQuery;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditEntry_;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditLogTranslation_;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.AuditUser_;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Basestation_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport.DeviceEvent;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.metamodel.SingularAttribute;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.Query;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaListJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class AuditEntryDao extends DAO<AuditEntry> {
	
    /**
     * Applied in seconds (ten minutes) by createSearchCriteria, only when a caller asks for an
     * extended timeout.
     */
    private static final int LONG_QUERY_TIMEOUT_SECONDS = 600;
    
    /**
     * The number of columns in the audit entry table that we need to pass values for.
     */
    private final static int AUDIT_ENTRY_COLUMN_COUNT = 19;
    
    /**
     *  The maximum number of audit entries to save in a single batch.
     */
    public final static int MAX_AUDIT_ENTRIES_PER_SAVED_BATCH = 110;
    
    /**
     * Sort orders for searches; each one also selects the matching keyset predicate when a page
     * starts from a given entity id.
     */
    public enum AuditOrder {
        TIME_ASC,
        TIME_DESC,
        ID_ASC,
        ID_DESC
    }

    /**
     * Per-thread flag, so one request thread's value is not seen by another thread.
     */
    private static final ThreadLocal<Boolean> threadLocalApiAudit = new ThreadLocal<Boolean>();
    
    /**
     * Stores a value that indicates that an audit entry has been recorded in the current request thread
     */
    public static void setThreadLocalApiAudit(Boolean hasAudited){
    	threadLocalApiAudit.set(hasAudited);
    }
    /**
     *  Gets the value indicating that an audit entry has been recorded in the current
     *  request thread.
     */
    public static Boolean getThreadLocalApiAudit(){
    	return threadLocalApiAudit.get();
    }
	
    /**
     * Saves the audit entry and records in the current request thread that an entry has been
     * recorded.
     */
    @Override
	public void save(AuditEntry entity) {
    	// The flag is set before the entity is persisted, so it is already true when super.save
    	// runs, even if that call then fails.
    	setThreadLocalApiAudit(true);
    	super.save(entity);
    }
    
    private static final Log LOG = Log.makeLog();
    
    public AuditEntryDao() {
        super(AuditEntry.class);
    }

    /**
     * Counts distinct video file URNs rather than rows, so several entries for the same video
     * count once.
     */
    public int countVideoAuditEntries(Date startDate, Date endDate, EventType eventType) {
        return countAuditEntries(startDate, endDate, eventType, AuditEntry_.affectedVideoFileUrn);
    }

    /**
     * With no column the count is of whole rows, so every entry of the type in the range is
     * counted, whether or not it has a video URN.
     */
    public int countNonVideoAuditEntries(Date startDate, Date endDate, EventType eventType) {
        return countAuditEntries(startDate, endDate, eventType, null);
    }

    public int countAuditEntries(Date startDate, Date endDate, EventType eventType, SingularAttribute<AuditEntry, ?> column) {
        // The count is a plain row count when column is null, and a COUNT DISTINCT of that column
        // otherwise; SQL COUNT DISTINCT skips nulls.
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<Long> criteriaQuery, JpaRoot<AuditEntry> root, Predicates predicates) -> {
            if (column == null)
                criteriaQuery.select(builder.count(root));
            else
                criteriaQuery.select(builder.countDistinct(root.get(column)));
            
            // between is inclusive at both ends, so entries stamped exactly at startDate or
            // endDate are counted.
            predicates.add(
                builder.between(root.get(AuditEntry_.timestamp), startDate, endDate)
                , builder.equal(root.get(AuditEntry_.eventType), eventType)
            );
        }, Long.class);
        
        Number result = getSession(false).createQuery(query).getSingleResult();
        
        // Treats a null aggregate as zero; a Long count is narrowed to int here.
        return (result == null) ? 0 : result.intValue();
    }
    
    public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, EventType[] ignoredEventTypes) {
        // Counts distinct devices that have entries, skipping Digest entries and entries with no
        // device.
        String sql = "SELECT count (distinct a.affected_device_id) as dev_count FROM audit_log a";

        List<String> conditions = new ArrayList<>();

        conditions.add("a.text not like 'Digest:%%'"); // need to escape percent signs as sql query is not a true JPA query
        conditions.add("a.affected_device_id is not null");

        // Each date bound is optional; a null bound adds neither a condition nor a parameter.
        if (startDate != null) {
            conditions.add("a.timestamp >= :startDate");
        }

        if (endDate != null) {
            conditions.add("a.timestamp <= :endDate");
        }

        // Excluded types are written inline as ordinals, e.g. two types with ordinals 4 and 9 give
        // "a.event_type not in (4,9)".
        if (ignoredEventTypes != null) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i< ignoredEventTypes.length; i++) {
                if (i != 0) sb.append(",");
                sb.append(ignoredEventTypes[i].ordinal());
            }
            conditions.add("a.event_type not in (" + sb.toString() + ")");
        }

        // The first condition is prefixed with where and every later one with and, e.g. with only
        // startDate set: "... where a.text not like ... and a.affected_device_id is not null and
        // a.timestamp >= :startDate".
        String where = "where";

        for (String condition : conditions) {
            sql += " " + where + " " + condition;
            where = "and";
        }

        SQLQuery<Integer> query = createSQLQuery(sql, Integer.class);

        // Parameters are bound only when their condition was added above, so the two null checks
        // must stay in step with those that built the SQL.
        if (startDate != null) query.setParameter("startDate", startDate, StandardBasicTypes.TIMESTAMP);
        if (endDate != null) query.setParameter("endDate", endDate, StandardBasicTypes.TIMESTAMP);

        return query.uniqueResult();
    }
    
    /**
     * Streams one device's entries in the date range to resultProcessor in chronological order,
     * skipping the ignored types; ignoredEventTypes must not be null, because it is passed
     * straight to Arrays.asList.
     */
    public void findDeviceReportEntries(Date startDate, Date endDate, Device device, EventType[] ignoredEventTypes, QueryResultProcessor<AuditEntry> resultProcessor) {
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditEntry> query, JpaRoot<AuditEntry> root, Predicates predicates) -> {
            predicates.add(
                builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), startDate)
                , builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), endDate)
                , builder.equal(root.get(AuditEntry_.affectedDevice), device)
                , root.get(AuditEntry_.eventType).in(Arrays.asList(ignoredEventTypes)).not()
            );
            
            // id is a tie-breaker so entries sharing a timestamp always arrive in the same order.
            query.orderBy(builder.asc(root.get(AuditEntry_.timestamp)), builder.asc(root.get(AuditEntry_.id)));
        });
        processResultsWithNoJoinsByCriteria(criteria, resultProcessor);
    }
    
    /**
     * Returns every DEVICE_ASSIGN entry in the inclusive range, with related rows fetch-joined.
     */
    public List<AuditEntry> findDeviceAssignedEntries(Date startDate, Date endDate) {
        
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditEntry> query, JpaRoot<AuditEntry> root, Predicates predicates) -> {
            predicates.add(
                builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), startDate)
                , builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), endDate)
                , builder.equal(root.get(AuditEntry_.eventType), EventType.DEVICE_ASSIGN)
            );
            
            // Groups results by location, then chronologically within each location.
            query.orderBy(builder.asc(root.get(AuditEntry_.location)), builder.asc(root.get(AuditEntry_.timestamp)));
        });
        
        return findByCriteriaWithFetchJoins(criteria);
    }
    
    public PagedSearchResults<AuditEntry> find(AuditEntryFilter filter, AuditOrder order, PagedSearchSpec spec){
    	return find(filter, order, spec, false);
    }
    
    /**
     * The locale picks whether translations are fetched: only an exact "en" skips them, and a null
     * or any other code fetches them.
     */
    public PagedSearchResults<AuditEntry> find(AuditEntryFilter filter, AuditOrder order, PagedSearchSpec spec, boolean extendTimeout) {
        Query<AuditEntry> criteria;
        
        long start = System.currentTimeMillis();
        
        if(null != filter.localeCode && filter.localeCode.equals("en")){
        	criteria = createSearchCriteria(filter, order, spec, extendTimeout, false);
        }else{
        	criteria = createSearchCriteria(filter, order, spec, extendTimeout, true);
        }
        
        // A null query means the user filter can match no one, so an empty page is returned
        // without querying the database.
        if (criteria == null) return new PagedSearchResults<>(spec, new ArrayList<>(), 0);
        
        List<AuditEntry> results = findByQueryWithFetchJoins(criteria);
        
        LOG.info("Method auditEntryDao.find(...) executed in %s ms. Criteria: %s ", (System.currentTimeMillis() - start), filter);
        
        // The total passed in is the number of rows on this page, not the number of matching rows
        // in the table.
        return new PagedSearchResults<>(spec, results, results.size());
    }
    
    /**
     * Streams matching entries to queryResultProcessor instead of collecting them; the caller
     * decides whether translations are fetched, and no extended timeout is set.
     */
    public void process(AuditEntryFilter filter, AuditOrder order, PagedSearchSpec spec, boolean fetchTranslations, QueryResultProcessor<AuditEntry> queryResultProcessor) {
        Query<AuditEntry> criteria = createSearchCriteria(filter, order, spec, false, fetchTranslations);
        if (criteria == null) return;
        processResultsWithNoJoinsByCriteria(criteria, queryResultProcessor);
    }
    
    /**
     * Returns null when a user filter is present but has no audit user ids; otherwise returns a
     * ready-to-run query with fetch size, paging and optional timeout applied.
     */
    private Query<AuditEntry> createSearchCriteria(AuditEntryFilter filter, AuditOrder order, PagedSearchSpec spec, boolean extendTimeout, boolean fetchTranslations) {
        if (filter.user != null) { 
            if (filter.user.getAuditUserIds() == null || filter.user.getAuditUserIds().isEmpty()) {
                return null;
            }
        }

        // With translations, predicates and ordering go into the id subquery and the outer query
        // gets the order again; without them, both go straight onto the single query with its
        // fetch joins.
        JpaCriteriaQuery<AuditEntry> criteria = fetchTranslations ? buildCriteriaQueryWithJoins(spec, (builder, query, root) -> {
            applyOrder(builder, new OrderableQuery.CriteriaQueryWrapper(query), root, order);
        }, (builder, query, root, predicates) -> {
            // A fresh AuditLocation subquery is created for each call; applyPredicates uses it
            // only when a location filter is set.
            applyPredicates(filter, predicates, builder, root, query.subquery(AuditLocation.class), spec, order);
            
            if (spec != null) { // apply order by twice else the fetch will not use the order by
                applyOrder(builder, new OrderableQuery.SubQueryWrapper(query), root, order);
            }
        }) : buildCriteriaQueryWithJoins((builder, query, root, predicates) -> {
            applyPredicates(filter, predicates, builder, root, query.subquery(AuditLocation.class), spec, order);
            applyOrder(builder, new OrderableQuery.CriteriaQueryWrapper(query), root, order);
        });

        // getSession(false) is the read path here; only saveMultiIgnoringDuplicates passes true.
        Query<AuditEntry> query = getSession(false).createQuery(criteria);
        
        query.setFetchSize(FETCH_SIZE);
        
        // Paging on the outer query uses the spec's start index and page size; when spec is null
        // all matching rows are returned.
        if (spec != null) {
            query.setMaxResults(spec.getPageSize());
            query.setFirstResult(spec.getStartIndex());
        }
        
        if (extendTimeout){
        	query.setTimeout(LONG_QUERY_TIMEOUT_SECONDS);
        }
        
        return query;
    }

    /**
     * Adds one predicate per filter field that is set; all predicates are later combined with AND,
     * so every set field narrows the result.
     */
    private void applyPredicates(AuditEntryFilter filter, Predicates predicates, HibernateCriteriaBuilder builder
        , JpaRoot<AuditEntry> root
        , JpaSubQuery<AuditLocation> query
        , PagedSearchSpec spec
        , AuditOrder order
    ) {
        // Date and Instant bounds can both be set; each adds its own predicate, so the tighter
        // bound wins, e.g. startDate of the 1st and start of the 5th keep only entries from the
        // 5th on.
        if (filter.startDate != null) {
            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), filter.startDate));
        }

        if (filter.endDate != null) {
            predicates.add(builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), filter.endDate));
        }

        if (filter.start != null) {
            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), Date.from(filter.start)));
        }

        if (filter.end != null) {
            predicates.add(builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), Date.from(filter.end)));
        }

        if (filter.basestation != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.basestation), filter.basestation));
        }

        // A specific device takes precedence; deviceEventsOnly is only checked when no device is
        // given.
        if (filter.device != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.affectedDevice), filter.device));
        } else if (filter.deviceEventsOnly) {
            predicates.add(root.get(AuditEntry_.affectedDevice).isNotNull());
        }

        // Include and exclude lists are alternatives: when includeEventTypes is set,
        // excludeEventTypes is ignored.
        if (filter.includeEventTypes != null) {
            predicates.add(root.get(AuditEntry_.eventType).in(Arrays.asList(filter.includeEventTypes)));
        } else if (filter.excludeEventTypes != null) {
            predicates.add(root.get(AuditEntry_.eventType).in(Arrays.asList(filter.excludeEventTypes)).not());
        }

        if (filter.videoFileUrn != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.affectedVideoFileUrn), filter.videoFileUrn));
        }

        if (filter.importExportJobSignature != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.affectedImportExportJobSignature), filter.importExportJobSignature));
        }

        // An incident is identified by both basestation and signature, so both columns must match.
        if (filter.incidentReference != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.affectedIncidentBasestation), filter.incidentReference.basestation));
            predicates.add(builder.equal(root.get(AuditEntry_.affectedIncidentSignature), filter.incidentReference.signature));
        }

        // Matches an entry when the user is its actor, its affected user or its previous affected
        // user.
        if (filter.user != null) {
            predicates.add(
                builder.or(
                    root.get(AuditEntry_.user).get(AuditUser_.id).in(filter.user.getAuditUserIds())
                    , root.get(AuditEntry_.affectedUser).get(AuditUser_.id).in(filter.user.getAuditUserIds())
                    , root.get(AuditEntry_.oldAffectedUser).get(AuditUser_.id).in(filter.user.getAuditUserIds())
                )
            );
        }

        // A concrete digest must match on both type and bytes; hasDigest alone only requires both
        // to be present.
        if (filter.digest != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.digestType), filter.digest.type));
            predicates.add(builder.equal(root.get(AuditEntry_.digestBytes), filter.digest.digest));
        } else if (filter.hasDigest) {
            predicates.add(root.get(AuditEntry_.digestType).isNotNull());
            predicates.add(root.get(AuditEntry_.digestBytes).isNotNull());
        }

        if (filter.signature != null) {
            // Appending % turns the escaped signature into a case-insensitive prefix match, e.g.
            // "AB1" matches "ab123" in any of the seven columns below.
            String sigLikeText = StringUtil.escapePostgresqlWildcards(filter.signature) + "%";

            // Left joins keep entries that have no user in one of these roles, so they can still
            // match on the other columns.
            JpaJoin<AuditEntry, AuditUser> user = root.join(AuditEntry_.user, JoinType.LEFT);
            JpaJoin<AuditEntry, AuditUser> affectedUser = root.join(AuditEntry_.affectedUser, JoinType.LEFT);
            JpaJoin<AuditEntry, AuditUser> oldAffectedUser = root.join(AuditEntry_.oldAffectedUser, JoinType.LEFT);

            predicates.add(builder.or(
                builder.ilike(user.get(AuditUser_.userName), sigLikeText)
                , builder.ilike(affectedUser.get(AuditUser_.userName), sigLikeText)
                , builder.ilike(oldAffectedUser.get(AuditUser_.userName), sigLikeText)
                , builder.ilike(root.get(AuditEntry_.affectedVideoFileUrn), sigLikeText)
                , builder.ilike(root.get(AuditEntry_.affectedImportExportJobSignature), sigLikeText)
                , builder.ilike(root.get(AuditEntry_.affectedIncidentSignature), sigLikeText)
                , builder.ilike(root.get(AuditEntry_.affectedReportJobSignature), sigLikeText)
            ));
        }

        // likeText, clientLikeText and serverLikeText are used as patterns as given, so any
        // wildcards come from the caller.
        if (filter.likeText != null) {
            predicates.add(buildLikeTextPredicate(builder, root, filter));
        }

        if (filter.clientLikeText != null) {
            predicates.add(builder.ilike(root.get(AuditEntry_.client), filter.clientLikeText));
        }

        if (filter.serverLikeText != null) {
            JpaJoin<AuditEntry, Basestation> basestation = root.join(AuditEntry_.basestation, JoinType.LEFT);
            predicates.add(builder.ilike(basestation.get(Basestation_.displayName), filter.serverLikeText));
        }

        // Location matching uses case-sensitive like on the location identifier, its display name
        // or its basestation's display name, and keeps entries whose location is in the subquery
        // result.
        if (StringUtil.isNotEmpty(filter.location)) {
            JpaSubQuery<AuditLocation> subquery = query;
            JpaRoot<AuditLocation> location = subquery.from(AuditLocation.class);
            JpaJoin<AuditLocation, Basestation> locationBasestation = location.join(AuditLocation_.basestation, JoinType.LEFT);
            subquery.select(location).where(
                builder.or(
                    builder.like(location.get(AuditLocation_.identifier), filter.location)
                    , builder.like(location.get(AuditLocation_.displayName), filter.location)
                    , builder.like(locationBasestation.get(Basestation_.displayName), filter.location)
                )
            );
            predicates.add(builder.in(root.get(AuditEntry_.location)).value(subquery));
        }

        // Together these give a version window that excludes the start and includes the next, e.g.
        // start 10 and next 20 keep versions 11 to 20.
        if (filter.startVersionNumber != null){
            predicates.add(builder.gt(root.get(AuditEntry_.version), filter.startVersionNumber));
        }

        if (filter.nextVersionNumber != null){
            predicates.add(builder.le(root.get(AuditEntry_.version), filter.nextVersionNumber));
        }
        
        // Keyset paging: rows are taken strictly after the start entity in the chosen order; if
        // that entity no longer exists no predicate is added and results begin from the start.
        if (spec != null && spec.getStartEntityId() != null) {
            AuditEntry startFromEntry = get(spec.getStartEntityId());
            if (startFromEntry != null) {
                switch (order) {
                    case TIME_ASC:
                        // Matches the TIME_ASC order keys, e.g. start entry at time T with id 50
                        // keeps rows after T, plus rows at T with id above 50.
                        predicates.add(
                            builder.or(
                                builder.greaterThan(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp())
                                , builder.and(
                                    builder.equal(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp())
                                    , builder.gt(root.get(AuditEntry_.id), startFromEntry.getId())
                                )
                            )
                        );
                        break;
                    case TIME_DESC:
                        predicates.add(
                            builder.or(
                                builder.lessThan(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp())
                                , builder.and(
                                    builder.equal(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp())
                                    , builder.lt(root.get(AuditEntry_.id), startFromEntry.getId())
                                )
                            )
                        );
                        break;
                    case ID_ASC:
                        predicates.add(builder.gt(root.get(AuditEntry_.id), startFromEntry.getId()));
                        break;
                    case ID_DESC:
                        predicates.add(builder.lt(root.get(AuditEntry_.id), startFromEntry.getId()));
                        break;
                }
            }
        }
    }
    
    /**
     * Time orders add id as a second key, so rows with equal timestamps have a fixed order that
     * the keyset predicates in applyPredicates rely on.
     */
    private static void applyOrder(HibernateCriteriaBuilder builder, OrderableQuery query, JpaRoot<AuditEntry> root, AuditOrder order) {
        switch (order) {
            case TIME_ASC:
                query.orderBy(builder.asc(root.get(AuditEntry_.timestamp)), builder.asc(root.get(AuditEntry_.id)));
                break;
                
            case TIME_DESC:
                query.orderBy(builder.desc(root.get(AuditEntry_.timestamp)), builder.desc(root.get(AuditEntry_.id)));
                break;
                
            case ID_ASC:
                query.orderBy(builder.asc(root.get(AuditEntry_.id)));
                break;
                
            case ID_DESC:
                query.orderBy(builder.desc(root.get(AuditEntry_.id)));
                break;
        }
    }
    
    /**
     * For any locale other than "en", matches the text against either the entry's own text or any
     * of its translations; a null locale matches the entry's own text only.
     */
    private Predicate buildLikeTextPredicate(HibernateCriteriaBuilder builder, JpaRoot<AuditEntry> root, AuditEntryFilter filter) {
        if (filter.localeCode != null && !filter.localeCode.equals("en")) {
            // The left join keeps entries with no translations, so they can still match on their
            // own text.
            JpaListJoin<AuditEntry, AuditLogTranslation> auditTranslations = root.join(AuditEntry_.auditLogTranslations, JoinType.LEFT);
            return builder.or(
                builder.ilike(root.get(AuditEntry_.text), filter.likeText)
                , builder.ilike(auditTranslations.get(AuditLogTranslation_.text), filter.likeText)
            );
        }
        
        return builder.ilike(root.get(AuditEntry_.text), filter.likeText);
    }
    
    /**
     * Positional form of the search: builds a filter from the arguments and uses time order,
     * ascending or descending.
     */
    public List<AuditEntry> find(Date startDate, Date endDate, Basestation basestation, Device device, boolean deviceEventsOnly, EventType[] includeEventTypes, EventType[] excludeEventTypes,
                                 String videoFileUrn, String exportJobSignature, IncidentReference incidentReference, AuditFilterUser user, 
                                 Digest digest, String signature, String likeText, 
                                 Integer startRow, Integer maxRows, boolean ascending) {
        // The constructor does not take deviceEventsOnly or excludeEventTypes, so they are set on
        // the filter just after.
        AuditEntryFilter filter = new AuditEntryFilter(startDate, endDate
            , null, null
            , basestation, device
            , includeEventTypes, videoFileUrn, exportJobSignature, incidentReference
            , user
            , digest, false, signature, likeText
            , null, null, null
            , null, null, null
        );
        
        filter.deviceEventsOnly = deviceEventsOnly;
        filter.excludeEventTypes = excludeEventTypes;
        
        PagedSearchSpec pageSpec = null;
        
        // Paging applies only when maxRows is given; a missing startRow then defaults to 0, and
        // with no maxRows all matching rows are returned.
        if (maxRows != null) {
            if (startRow == null) startRow = 0;
            pageSpec = new PagedSearchSpec(startRow, maxRows);
        }
        
        return find(filter, ascending ? AuditOrder.TIME_ASC : AuditOrder.TIME_DESC, pageSpec).getResults();
    }
    
    /**
     * Streams every entry whose version is strictly greater than startVersionNumber.
     */
    public void processAll(long startVersionNumber, QueryResultProcessor<AuditEntry> processor) {
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditEntry> query, JpaRoot<AuditEntry> root, Predicates predicates) -> {
            predicates.add(builder.greaterThan(root.get(AuditEntry_.version), startVersionNumber));
        });
        processResultsWithNoJoinsByCriteria(criteria, processor);
    }
    
    /**
     * Pagination and fetch joins conflict, so this puts filtering, ordering and the page-size
     * limit on an id subquery and keeps only outer rows whose id is in it.
     */
    private JpaCriteriaQuery<AuditEntry> buildCriteriaQueryWithJoins(PagedSearchSpec spec, CriteriaQueryFunction<AuditEntry> queryFunction, SubQueryFunctionWithPredicates<AuditEntry, Long> subQueryFunction) {
        return buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditEntry> query, JpaRoot<AuditEntry> root, Predicates predicates) -> {
            addAuditLogsFetchTables(root);
            // Translations are fetched only on this path; the other overload fetches just the
            // tables in addAuditLogsFetchTables.
            root.fetch(AuditEntry_.auditLogTranslations, JoinType.LEFT);

            // make join fetches work with pagination: apply ordering and pagination in a subquery, then use IN
            JpaSubQuery<Long> subquery = query.subquery(Long.class);
            JpaRoot<AuditEntry> subqueryFrom = subquery.from(AuditEntry.class);
            Predicates subqueryPredicates = new Predicates();
            // The subquery has its own predicate list, so filter predicates land inside it and the
            // outer query only gets the IN condition.
            subQueryFunction.apply(builder, subquery, subqueryFrom, subqueryPredicates);
            subquery.select(subqueryFrom.get(AuditEntry_.id)).where(subqueryPredicates.toArray());
            
            if (spec != null) {
                // only need the pageSize part of the spec, the first part is handled by the predicates
                subquery.fetch(spec.getPageSize());
            }

            predicates.add(root.get(AuditEntry_.id).in(subquery));
            // Runs after the IN predicate is added; in createSearchCriteria it applies the order
            // to the outer query.
            queryFunction.apply(builder, query, root);
        });
    }

    /**
     * Adds the standard fetch joins, then lets the caller add predicates and ordering to the same
     * query.
     */
    private JpaCriteriaQuery<AuditEntry> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<AuditEntry> queryFunction) {
        return buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditEntry> query, JpaRoot<AuditEntry> root, Predicates predicates) -> {
            addAuditLogsFetchTables(root);
            queryFunction.apply(builder, query, root, predicates);
        });
    }

    /**
     * All fetches are left joins, so entries with a null device, basestation, user or location are
     * still returned.
     */
    private static void addAuditLogsFetchTables(JpaRoot<AuditEntry> root) {
        root.fetch(AuditEntry_.affectedDevice, JoinType.LEFT);
        root.fetch(AuditEntry_.basestation, JoinType.LEFT);
        root.fetch(AuditEntry_.user, JoinType.LEFT);
        root.fetch(AuditEntry_.affectedUser, JoinType.LEFT);
        root.fetch(AuditEntry_.oldAffectedUser, JoinType.LEFT);
        root.fetch(AuditEntry_.location, JoinType.LEFT);
    }
    
    /** 
     * Saves the audit entries given in the passed list in a single database operation
     * (split into batches of at most MAX_AUDIT_ENTRIES_PER_SAVED_BATCH entries).
     * The save operation will ignore any audit entry that has the same values of 
     * timestamp, eventType, userId, affectedDeviceId and text as an already saved audit entry;
     * when the entries do not come from a device, basestationId and client must match as well.
     * fromDevice parameter indicates if entries came from device audit uploads or from the basestation
     * Note this method has side effects.
     * 
     */
    public int saveMultiIgnoringDuplicates(List<AuditEntry> auditEntries, boolean fromDevice) {
        // A null or empty list inserts nothing and returns 0.
        if (auditEntries == null || auditEntries.isEmpty()) return 0;
        
        // Large lists are split and saved recursively, e.g. 250 entries become slices 0-110,
        // 110-220 and 220-250, and the inserted counts are summed.
        if (auditEntries.size() > MAX_AUDIT_ENTRIES_PER_SAVED_BATCH) {
            int total = 0;
            for (int start = 0; start < auditEntries.size(); start += MAX_AUDIT_ENTRIES_PER_SAVED_BATCH) {
                int end = Math.min(auditEntries.size(), start + MAX_AUDIT_ENTRIES_PER_SAVED_BATCH);
                total += saveMultiIgnoringDuplicates(auditEntries.subList(start, end), fromDevice);
            }
            return total;
        }
        
        /* 
         * Insert the passed audit entities using a select from a derived table built from the data given,
         * ignoring the rows that are identical to existing rows in audit_log.
         */
    	
        AbstractEntityPersister ep = getEntityPersister(auditEntries.get(0));
        // The persister comes from the first entry, so every entry in the list is expected to map
        // to the same entity type.
        SessionImplementor session = (SessionImplementor) getSession(true);
        
        BaseDAO.QueryParamList paramList = new BaseDAO.QueryParamList();
        
        // The same paramList is passed to makeValueSql and then to createSQLQuery, so the value
        // SQL and its bound parameters stay in step.
        String valueSql = makeValueSql(ep, session, auditEntries, paramList);
        String columnNames = makeColumnNameList(ep);
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("insert into audit_log (").append(columnNames).append(") ");
        
        // Column names are used twice, naming both the inserted columns and the derived table's
        // columns, so the selected v.* lines up with the insert list.
        sb.append("select v.* FROM ").append(valueSql).append(" as v (").append(columnNames).append(") ");

        // Rows already in audit_log with the same key columns are skipped, which also makes a
        // repeated upload of the same batch insert nothing.
        sb.append(" where not exists (");

        sb.append("  select * from audit_log al ");

        sb.append("  where al.timestamp = v.timestamp ");
        sb.append("  and al.event_type = v.event_type ");
        sb.append("  and al.user_id = v.user_id ");
        sb.append("  and al.text = v.text ");
        sb.append("  and ").append(D.notDistinct("al.affected_device_id", "v.affected_device_id"));
        
        // Device uploads match on the common key only; basestation entries must also match client
        // and basestation to count as duplicates.
        if (!fromDevice) {
            sb.append("  and al.client = v.client ");
            sb.append("  and al.basestation_id = v.basestation_id ");	
        }
        
        sb.append(")");
        
        SQLQuery<?> query = createSQLQuery(sb.toString(), paramList);
        
        // Flushing first means entities saved earlier in the session are in the table before the
        // duplicate check reads it.
        getSession(true).flush(); // flush first because native query isn't flushed by default
        
        // Returns the number of rows actually inserted, which leaves out the duplicates.
        return query.executeUpdate();
    }

    /**
     * Works as a cursor over affected device ids: null gives the lowest id, and each later call
     * gives the next higher one, e.g. ids 3, 3, 7 and a previous id of 3 give device 7; null is
     * returned once none remain.
     */
    public Device getNextAffectedDeviceByIdOrder(Long previousDeviceId) {
        String sql = "select affected_device_id from audit_log ";
        sql += " where affected_device_id is not null ";
        
        // previousDeviceId is a Long, so only a number is appended to the SQL.
        if (previousDeviceId != null) sql += " and affected_device_id > " + previousDeviceId;
            
        sql += " order by affected_device_id";
        
        SQLQuery<Long> query = createSQLQuery(sql, Long.class);
        query.setMaxResults(1);
        
        // setMaxResults(1) with the id order means this is the smallest matching id, even when it
        // appears in many rows.
        Long affectedDeviceId = query.uniqueResult();
        
        // The device is loaded by id in the current session.
        return affectedDeviceId == null ? null : getSession(false).get(Device.class, affectedDeviceId);
    }
    
    public void iterateAssignmentReportRows(AssignmentReport report) {
        // The inner join on device drops entries whose device row is gone; the left join keeps
        // entries with no affected user, whose user_name is then null.
        String sql = "select usr.user_name, log.basestation_id, short_id, timestamp, log.affected_device_id, log.id, log.audit_location_id, event_type, text from audit_log log "
            + "left outer join audit_user usr on affected_user_id=usr.id "
            + "inner join device dev on affected_device_id=dev.id "
            + "where timestamp >= :startTime  and (event_type IN ("
            + EventType.RECORDER_IN_FIELD.ordinal() + ", " + EventType.DEVICE_INFO.ordinal() + ", " + EventType.DEVICE_RETURNED.ordinal() + ", " + EventType.DEVICE_ASSIGN.ordinal() + ", " + EventType.DEVICE_CONNECT.ordinal()
            + ", " + EventType.DEVICE_DISCONNECT.ordinal() + ", " + EventType.DEVICE_DOCK.ordinal() + ", " + EventType.DEVICE_UNDOCK_ALLOCATED.ordinal() + ", " + EventType.DEVICE_UNDOCK_MANUAL.ordinal() + ", " + EventType.DEVICE_UNDOCK_MASS.ordinal() + ", "
            + EventType.DEVICE_UNDOCK_PERMANENT.ordinal() + ", " + EventType.DEVICE_UNDOCK_POOL.ordinal() + ", " + EventType.DEVICE_UNDOCK_UNASSIGNED.ordinal() + ", " + EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED.ordinal() + " ) "
        	+ "or (event_type = " + EventType.RECORDER_EVENT.ordinal() + " and text = 'At base'))"
            + "order by timestamp, id ;";

        // All three DeviceEvent queries here select nine columns in the same order, so their rows
        // map to DeviceEvent the same way.
        SQLQuery<DeviceEvent> query = createSQLQuery(sql, DeviceEvent.class);

        query.setParameter("startTime", report.reportStartDate, StandardBasicTypes.TIMESTAMP);

        // Rows are streamed forward-only; the report returns true from nextReportRow to stop the
        // scan early.
        try (ScrollableResults<DeviceEvent> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                if (report.nextReportRow(results.get())) {
                    break;
                }
            }

        }
    }

    /**
     * Finds devices whose latest qualifying event since report start is an assignment made no
     * later than report end, and adds each one to the report as in the field.
     */
    public void getAssignmentReportDeviceInFieldEvents(AssignmentReport report) {

        // For a device, its start event will be the LAST of (assign, returned, delete, force unassign, recorder in field, device info)... or "inBase" event

        // Fetch start event
        String sql = "select usr.user_name, in_progress.basestation_id, dev.short_id, in_progress.timestamp as starttime,  in_progress.affected_device_id, in_progress.id, in_progress.audit_location_id as start_location,  event_type, text from device dev ";
        // The correlated subquery is evaluated per device row, so each device contributes at most
        // one event.
        sql += "inner join audit_log in_progress on in_progress.id = (";
        sql += "select id from ( ";
        sql += "select * from audit_log ";
        sql += "where timestamp >= :startTime  and dev.id = affected_device_id AND (";
        sql += "event_type= " + EventType.DEVICE_ASSIGN.ordinal() + " OR ";
        sql += "event_type=" + EventType.DEVICE_RETURNED.ordinal() + " OR ";
        sql += "event_type=" + EventType.DEVICE_DELETE.ordinal() + " OR ";
        sql += "event_type=" + EventType.DEVICE_FORCE_UNASSIGN.ordinal() + " OR ";
        sql += "event_type=" + EventType.RECORDER_IN_FIELD.ordinal() + " OR ";
        sql += "event_type=" + EventType.DEVICE_INFO.ordinal() + " OR ";
        // 'At base' has no wildcards, so this like matches only that exact text.
        sql += "( event_type=" + EventType.RECORDER_EVENT.ordinal() + " and text like 'At base' ))";
        // Taking the latest event first and filtering on DEVICE_ASSIGN after means a later return,
        // delete or other listed event hides an earlier assignment.
        sql += "order by timestamp desc " + D.limit("1");
        sql += ") sub ";

        sql += "where event_type=" + EventType.DEVICE_ASSIGN.ordinal() + " and ";
        sql += "timestamp <= :endTime )";
        // The inner join drops assignments that have no affected user.
        sql += "inner join audit_user usr  on usr.id=in_progress.affected_user_id ";

        SQLQuery<DeviceEvent> query = createSQLQuery(sql, DeviceEvent.class);

        query.setParameter("startTime", report.reportStartDate, StandardBasicTypes.TIMESTAMP);
        query.setParameter("endTime", report.reportEndDate, StandardBasicTypes.TIMESTAMP);

        try (ScrollableResults<DeviceEvent> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                report.addDeviceInFieldEvent(results.get());
            }
        }
    }
    
    /**
     * Gets the start event for an audit report for the device. This will be one of these types of events:
     * DEVICE_ASSIGN, DEVICE_INFO, DEVICE_CONNECT, DEVICE_DOCK, at or before the given timestamp.
     */
    public DeviceEvent getStartEventForDevice(Long deviceId, Date timestamp) {
        
        // Only basestation, timestamp, location and event type are real values; the other columns
        // are typed nulls that keep the nine-column DeviceEvent shape.
        String sql = "select cast(null as " + D.string() + ") as user_name, log.basestation_id, cast(null as " + D.string() + ") as short_id, timestamp, cast(null as " + D.bigInt()
                +") as b, cast(null as " + D.bigInt() + ") as c, log.audit_location_id, event_type, cast(null as " + D.string() + ") as d from audit_log log "
                + "where timestamp <= :eventTime and event_type IN ("
                + EventType.DEVICE_ASSIGN.ordinal() + ", " + EventType.DEVICE_INFO.ordinal() + ", " + EventType.DEVICE_CONNECT.ordinal() + ", " + EventType.DEVICE_DOCK.ordinal() + ") "
            + " and affected_device_id=:deviceId order by timestamp desc, id desc ";

        SQLQuery<DeviceEvent> query = createSQLQuery(sql, DeviceEvent.class);

        query.setParameter("eventTime", timestamp, StandardBasicTypes.TIMESTAMP);
        
        query.setParameter("deviceId", deviceId, StandardBasicTypes.LONG);
        
        // With the timestamp desc, id desc order, the single row is the latest matching event, and
        // the higher id wins a tie; with no match the result is null.
        query.setMaxResults(1);

        return query.uniqueResult();
    }

    /** 
     * Purge client names from audit entries with ids between the given values.
     */
    public int purgeClientNamesForEntriesInIdRange(long minid, long maxid) {
        // Bounds are inclusive at both ends; rows whose client is already empty, or null, are not
        // updated, so the return value counts only rows that changed.
        return createSQLQuery("update audit_log set client = '' where id >= :idmin and id <= :idmax and client <> ''")
            .setParameter("idmin", minid, StandardBasicTypes.LONG)
            .setParameter("idmax", maxid, StandardBasicTypes.LONG)
            .executeUpdate();
    }

	
	/**
	 * Streams entries in the inclusive id range whose location belongs to the LOCAL basestation
	 * while the entry itself names another basestation, and returns the value from
	 * processResultsWithNoJoinsByCriteria.
	 */
	public int processEntriesWithWrongBasestationLocation(long minid, long maxid, QueryResultProcessor<AuditEntry> processor) {
		JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditEntry> query, JpaRoot<AuditEntry> root, Predicates predicates) -> {
		    predicates.add(
		        builder.between(root.get(AuditEntry_.id), minid, maxid)
		    );

		    // An inner join, so entries without a location never reach the predicates.
		    JpaJoin<AuditEntry, AuditLocation> location = root.join(AuditEntry_.location);

		    predicates.add(root.get(AuditEntry_.location).isNotNull());
		    predicates.add(builder.equal(location.get(AuditLocation_.basestation), Basestation.LOCAL));
		    // notEqual does not match a null basestation, so entries with no basestation are left
		    // out.
		    predicates.add(builder.notEqual(root.get(AuditEntry_.basestation), Basestation.LOCAL));
		});

		return processResultsWithNoJoinsByCriteria(criteria, processor);
    }

    /**
     * Streams battery shutdown recorder events in the date range that have a charge log for the
     * same device within maxSecondsForValidTrip before the shutdown and a trip_time of at least
     * zero.
     */
    public void processEntriesWithLimitedCapacities(LocalDate startDate, LocalDate endDate, int maxSecondsForValidTrip, final QueryResultProcessor<AuditEntry> processor) {

        // Find battery shutdown events that have a charge log entry within the max trip time before them

        String sql = "select audit_log.* from audit_log "
            + " where text = 'Shut down: battery' "
            + "and event_type = " + EventType.RECORDER_EVENT.ordinal() + " "
            + "and timestamp >= :startTime "
            + " and timestamp <= :endTime "
            + " and exists "
            + "  ( select 1 "
            + "   from charge_log "
            + "   where device_id = affected_device_id "
            + "   and log_timestamp between "
            + "    " + D.addSeconds("timestamp", -maxSecondsForValidTrip) + " "
            + "   and timestamp "
            + "   and trip_time >= 0 "
            + " ) "
            + "order by affected_device_id, timestamp"; // sort by device id to make sure device entries are contiguous

        // The native rows are mapped to AuditEntry entities so the processor gets managed objects.
        SQLQuery<AuditEntry> query = createSQLQuery(sql, AuditEntry.class);

        // Dates are turned into server-local start-of-day timestamps, so the range covers the
        // whole of both days.
        query.setParameter("startTime", DateUtil.fromServerLocalDate(startDate), StandardBasicTypes.TIMESTAMP);
        // end time is the start of the day after the end date
        query.setParameter("endTime", DateUtil.fromServerLocalDate(endDate.plusDays(1)), StandardBasicTypes.TIMESTAMP);

        int entityCount = 0;

        try (ScrollableResults<AuditEntry> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                AuditEntry entity = results.get();
                processor.process(entity);

                entityCount++;

                // Every 100 entities the session is flushed and cleared, e.g. after entities 100
                // and 200, so changes made by the processor are written and memory stays bounded
                // during long scans.
                if (entityCount % 100 == 0) {
                    getSession(false).flush();
                    getSession(false).clear();
                }
            }
        }
    }
    
    /**
     * Deletes entries older than keepForSecs
     * @return The number of audit entries deleted.
     */
    public int cleanupExpiredEntries(int keepForSecs){
    	// The cutoff is now minus keepForSecs in the default time zone and locale, e.g. 86400
    	// deletes entries more than a day old.
    	return cleanupExpiredEntries(DateUtil.nSecondsBefore(DateUtil.getNow(), keepForSecs, TimeZone.getDefault(), Locale.getDefault()));
    }
    
    /**
     * The comparison is strict, so an entry stamped exactly at expiredTime is kept; returns the
     * number of rows deleted.
     */
    public int cleanupExpiredEntries(Date expiredTime) {
        String sql = "delete from audit_log where timestamp < :expiredTime";
        SQLQuery<?> query = createSQLQuery(sql);
        query.setParameter("expiredTime", expiredTime, StandardBasicTypes.TIMESTAMP);
        return query.executeUpdate();
    }

    /**
     * The eleven event types that start or end a device's trip away from its base, shared by the
     * two field-trip queries below.
     */
    private final EventType[] fieldTripEvents = {
        EventType.DEVICE_UNDOCK_POOL, EventType.DEVICE_UNDOCK_MASS, EventType.DEVICE_UNDOCK_ALLOCATED, EventType.DEVICE_UNDOCK_MANUAL,
        EventType.DEVICE_UNDOCK_PERMANENT, EventType.DEVICE_DOCK, EventType.DEVICE_DELETE, EventType.DEVICE_FORCE_UNASSIGN, EventType.DEVICE_RESET,
        EventType.DEVICE_UNDOCK_UNASSIGNED, EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED
    };

    /**
     * Streams field-trip events for all devices in the inclusive range, oldest first; there is no
     * id tie-breaker, so events with equal timestamps may come in any order.
     */
    public void getDeviceFieldTripEntries(Date startDate, Date endDate, QueryResultProcessor<AuditEntry> processor) {
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(
                builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), startDate)
                , builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), endDate)
                , root.get(AuditEntry_.eventType).in(Arrays.asList(fieldTripEvents))
            );

            query.orderBy(builder.asc(root.get(AuditEntry_.timestamp)));
        });

        processResultsWithNoJoinsByCriteria(criteria, processor);
    }

    /**
     * Returns the most recent field-trip event for the device strictly before endDate, or none
     * when there is no such event.
     */
    public AuditEntry getDeviceFieldTripStart(Device device, Date endDate) {
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(
                builder.lessThan(root.get(AuditEntry_.timestamp), endDate)
                , root.get(AuditEntry_.eventType).in(Arrays.asList(fieldTripEvents))
                , builder.equal(root.get(AuditEntry_.affectedDevice), device)
            );

            query.orderBy(builder.desc(root.get(AuditEntry_.timestamp)));
        });

        // The descending timestamp order means the one row requested here is the latest event.
        return findUniqueResult(criteria, 1);
    }
}
