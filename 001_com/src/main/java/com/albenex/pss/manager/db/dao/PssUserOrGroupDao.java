/*
 * Reads and maintains user and group accounts, plus the pss_user_principals table, which maps each
 * account to itself and to every group it belongs to, directly or through nested groups. Most
 * finders build a JPA criteria query from a lambda that adds fetch joins and predicates, usually
 * through addFindCriteria with a UserFilter, then pass it to an inherited findBy method. The
 * principals table is rebuilt in batches: account ids go into object_id_list under a fresh batch
 * id, and expandUserPrincipals grows the rows by repeated SQL until nothing more is added. It then
 * streams the rows, sorted, to a UserPrincipalCachePopulator, and the batch is cleaned up
 * afterwards. Wi-Fi network reports, video-share lookups, the summary report and the tier lookup
 * all read that table, so they see only what the last rebuild stored.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.WifiNetworkReportEntry;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.query.SortDirection;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class PssUserOrGroupDao extends PssUserOrGroupBaseDao {

    /**
     * Callback fed by expandUserPrincipals. Because the extract query orders by user_id and then
     * principal_id, the caller shown here delivers users in ascending id order, and each array is
     * sorted ascending and holds at most 1024 ids.
     */
    public interface UserPrincipalCachePopulator {
        /**
         * called once per user and set of principals for that user. bulk of principals is supplied in one array rather
         * than one-by-on. no guarantee is made as to the orderof updated made.
         *
         * @param userId      user id
         * @param principalId ids of the principals for this user
         */
        void updatePrincipal(long userId, long[] principalId);
    }

    /**
     * Reverse index led by share_with_user_id, so lookups from the shared-with side are indexed,
     * such as the share_with_user_id condition in removeRelationsForDeletedUserOrGroup. The second
     * string is the matching drop statement.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject AUTO_SHARE_USER_INDEX = new DialectAwareSimpleAuxiliaryDatabaseObject(
            "create index user_auto_share_user_rev_index on user_auto_share_user (share_with_user_id, user_id)",
            "drop index user_auto_share_user_rev_index on user_auto_share_user");

    /**
     * Partial unique index: authentication_id must be unique only among rows where it is set, so
     * any number of accounts may have no authentication id.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject UNIQUE_AUTH_ID_INDEX = new DialectAwareSimpleAuxiliaryDatabaseObject(
            "create unique index user_authentication_id on pss_user (authentication_id) where authentication_id is not null",
            "drop index user_authentication_id on pss_user");

    private final static Log LOG = Log.makeLog();

    /**
     * Caps the fixpoint loop in expandUserPrincipals. Each pass adds one more level of group
     * nesting, so nesting deeper than this is left incomplete and only logged.
     */
    private static final int MAX_DEPTH = 100; // stop after 100 iterations - after this level, we're probably stuck on
    // a circularly-linked tree?

    private ObjectListDao objectList = new ObjectListDao();

    // finders
    public PssUserOrGroup findByName(String username, boolean includeDeleted) {
        // A null type places no type restriction on the lookup, so the match may be a user or a
        // group.
        return findByName(username, null, includeDeleted);
    }

    public PssUserOrGroup findByName(String username, PssUserType type, boolean includeDeleted) {
        // An empty or null name returns null before any query is built, so callers never run an
        // unconstrained unique lookup.
        if (StringUtil.isEmpty(username)) {
            return null;
        }
        return find(username, type, includeDeleted);
    }

    /**
     * Matches usernameLower case-insensitively with the pattern passed unchanged, so the caller
     * supplies any wildcards (for example "jo%"). Deleted accounts are always excluded.
     */
    public List<PssUserOrGroup> findByNameLike(String like, PssUserType type) {
        UserFilter filter = new UserFilter().type(type).includeDeleted(false);
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            predicates.add(builder.ilike(root.get(PssUserOrGroup_.usernameLower), like));
        });

        return findByCriteria(query);
    }

    public PssUserOrGroup findByNameInitialized(String username, PssUserType type, boolean includeDeleted) {
        // initialize passes null through, so a miss still returns null.
        return initialize(findByName(username, type, includeDeleted));
    }

    /**
     * Same lookup as find, but the row is read with PESSIMISTIC_WRITE, so it stays locked until
     * the surrounding transaction ends. Concurrent lockers of the same account wait on it, and its
     * relationships are loaded while the lock is held.
     */
    public PssUserOrGroup findByNameLocked(String username, PssUserType type, boolean includeDeleted) {
        if (StringUtil.isEmpty(username)) {
            return null;
        }
        UserFilter filter = new UserFilter().username(username).type(type).includeDeleted(includeDeleted);
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                addFindCriteria(builder, criteriaQuery, root, predicates, filter));

        return initialize(findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE));
    }

    /**
     * Returns the users and/or groups that supervise the given user
     */
    public List<PssUserOrGroup> getSupervisors(PssUserOrGroup user) {
        // The subquery selects every account whose supervisedUsers set contains the given user's
        // id, and the outer query returns those accounts. For example, if user A and group G both
        // list U as supervised, getSupervisors(U) returns A and G. The argument must be non-null
        // because its id is read.
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

            JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserOrGroup> _supervisedUser = subquery.from(PssUserOrGroup.class);
            JpaSetJoin<PssUserOrGroup, PssUserOrGroup> _supervised = _supervisedUser.join(PssUserOrGroup_.supervisedUsers);
            subquery.select(_supervisedUser.get(PssUserOrGroup_.id)).where(builder.equal(_supervised.get(PssUserOrGroup_.id), user.getId()));

            predicates.add(root.get(PssUserOrGroup_.id).in(subquery));
        });

        return findByCriteria(query);
    }

    private PssUserOrGroup find(String username, PssUserOrGroup.PssUserType type, boolean includeDeleted) {
        UserFilter filter = new UserFilter().username(username).type(type).includeDeleted(includeDeleted);
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                addFindCriteria(builder, criteriaQuery, root, predicates, filter));

        return findUniqueByCriteria(query, 1);
    }

    public PssUserOrGroup getById(Long id, boolean initialized) {
        return getById(id, null, initialized);
    }

    /**
     * The id predicate is always applied, and the type predicate only when a type is given. With
     * initialized set, the lazy relationships of the result are loaded through initialize, which
     * tolerates a null result.
     */
    public PssUserOrGroup getById(Long id, PssUserType type, boolean initialized) {
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(PssUserOrGroup_.id), id));
            if (type != null) {
                predicates.add(builder.equal(root.get(PssUserOrGroup_.type), type));
            }
        });
        PssUserOrGroup ug = findUniqueByCriteria(query);

        // initialize?
        return initialized ? initialize(ug) : ug;
    }

    // other methods

    public void deleteAllUserPrincipals() {
        // Clears the whole principals table with one native statement. Rows are not rebuilt until
        // the expansion runs again.
        createSQLQuery("delete from pss_user_principals").executeUpdate();
    }

    public void populateUserRelationsCache(UserPrincipalCachePopulator principalCache) {
        // The full wipe comes first because expandUserPrincipals deletes only rows of users in its
        // batch. Without it, rows for user_ids that no longer exist in pss_user would survive the
        // rebuild.
        deleteAllUserPrincipals();
        updateUserRelationsCacheForAllUsersAndGroups(principalCache);
    }

    /**
     * ids are accounts whose own memberships changed. groupsChangedIds are groups whose members
     * must be recomputed, found through the current cache rows. An empty ids does nothing, even
     * when groupsChangedIds is not empty. More than 1000 ids switches to a full rebuild, which
     * keeps the inlined IN lists bounded.
     */
    public void updateUserRelationsCache(Collection<Long> ids, Collection<Long> groupsChangedIds, UserPrincipalCachePopulator principalCache) {
        if (!ids.isEmpty()) {
            if (ids.size() > 1000) {
                updateUserRelationsCacheForAllUsersAndGroups(principalCache);
            } else {
                // Example: ids {5} and groupsChangedIds {9} put account 5 into the batch, plus
                // every user whose cached principals include 9. The union removes a user who
                // appears in both halves.
                final int batchId = ObjectListDao.assignNextObjectListBatchId();
                // Capacity guess of about 20 characters per id plus room for the fixed SQL text.
                StringBuilder sql = new StringBuilder(ids.size() * 20 + 100);
                sql.append("insert into object_id_list (batch_id, object_id) ");
                // Selecting from pss_user drops ids that no longer exist, so only current accounts
                // enter the batch. Ids are longs, so concatenating them can only produce numeric
                // literals.
                sql.append("select ").append(batchId).append(", id from pss_user where id in (");
                {
                    String sep = "";
                    for (long id : ids) {
                        sql.append(sep).append(id);
                        sep = ",";
                    }
                }
                sql.append(")");
                // This half reads pss_user_principals before expandUserPrincipals deletes the
                // batch's rows, so it sees the old memberships of the changed groups.
                if (groupsChangedIds != null && !groupsChangedIds.isEmpty()) {
                    sql.append("  union ");
                    sql.append("select distinct ").append(batchId).append(", user_id from pss_user_principals where principal_id in (");
                    String sep = "";
                    for (long id : groupsChangedIds) {
                        sql.append(sep).append(id);
                        sep = ",";
                    }
                    sql.append(")");
                }
                // Order matters: the batch rows must exist before expansion reads them, and
                // cleanup runs only after the callback has consumed the results.
                createSQLQuery(sql.toString()).executeUpdate();
                expandUserPrincipals(batchId, principalCache);
                objectList.cleanupObjectListBatch(batchId);
            }
        }
    }

    // XXX: could optimise this method for when principals changed is all/most of it
    private void updateUserRelationsCacheForAllUsersAndGroups(UserPrincipalCachePopulator cache) {
        // Every row of pss_user, deleted accounts included, enters the batch, so each account at
        // least gets its self row.
        final int batchId = ObjectListDao.assignNextObjectListBatchId();
        createSQLQuery("insert into object_id_list (batch_id, object_id) select " + batchId + ", id from pss_user").executeUpdate();
        expandUserPrincipals(batchId, cache);
        objectList.cleanupObjectListBatch(batchId);
    }

    private void expandUserPrincipals(int batchId, UserPrincipalCachePopulator cache) {
        // Shared SQL fragment naming this batch. batchId is an int, so inlining it keeps every
        // statement numeric.
        String src = "object_id_list where batch_id = " + batchId;

        // clear out existing cache entries for the given list
        createSQLQuery("delete from pss_user_principals where user_id in (select object_id from " + src + ")").executeUpdate();

        // add each user as his own principal (since users need privileges of their own user account)
        createSQLQuery("insert into pss_user_principals (user_id, principal_id) select object_id, object_id from " + src).executeUpdate();

        // the query to find principals in use - this query is run until no more rows are updated (to allow for groups
        // in groups)
        // NB: exclude deleted users/groups
        SQLQuery<?> expandQuery = createSQLQuery(
                // @formatter:off
                "insert into pss_user_principals (user_id, principal_id)" +
                " select distinct up.user_id, upg.group_id" +
                " from" +
                "   pss_user_principals up" +
                "     inner join" +
                "   pss_user_parent_group upg on upg.user_id = up.principal_id" +
                " where" +
                "   up.user_id in (select object_id from " + src + ")" +
                " and" +
                "   up.principal_id in (select id from pss_user where state <> " + PssUserOrGroup.PssUserState.DELETED.ordinal() + ")" +
                " and" +
                "   not exists (select * from pss_user_principals cup where cup.user_id = up.user_id and cup.principal_id = upg.group_id) "
                 // @formatter:on
        );

        // keep expanding as long as there are changes, but abort if it takes more than MAx_DEPTH
        for (int i = 0; ; i++) {

            // The depth check comes after the update, so there are at most MAX_DEPTH + 1
            // executions (i from 0 to 100). Hitting the cap keeps the rows added so far and only
            // logs.
            int additions = expandQuery.executeUpdate();
            if (additions == 0) {
                break;
            }
            if (i >= MAX_DEPTH) {
                LOG.info("pss_user_principals population failed to stablise after %s iterations", MAX_DEPTH);
                break;
            }
        }

        // traverse the result - load in correct order and group by user
        SQLQuery<UserPrincipalRow> extractQuery = createSQLQuery("select user_id, principal_id from pss_user_principals up where user_id in (select object_id from " + src + ") order by user_id asc, principal_id asc", UserPrincipalRow.class);
        // Forward-only scrolling with a large fetch size streams rows instead of loading the whole
        // table into memory.
        extractQuery.setFetchSize(4096);
        {
            // -1 marks that no user has been seen yet; the code relies on real ids never being -1.
            long userId = -1L;
            long[] sortedPrincipalIds = new long[1024];
            int principalCount = 0;
            ScrollableResults<UserPrincipalRow> results = extractQuery.scroll(ScrollMode.FORWARD_ONLY);
            try {
                while (results.next()) {
                    UserPrincipalRow row = results.get();
                    // A new uid means the previous user's rows are complete, so they are flushed
                    // before the buffer is reset.
                    if (userId != row.uid) {
                        if (userId != -1L) {
                            // copyOf trims the buffer to principalCount and gives the callback its
                            // own array, since the buffer is reused for the next user.
                            cache.updatePrincipal(userId, Arrays.copyOf(sortedPrincipalIds, principalCount));
                        }
                        userId = row.uid;
                        principalCount = 0;
                    }
                    // Only the first 1024 principals of a user, which are the lowest ids, reach
                    // the callback; any beyond that are skipped.
                    if (principalCount < sortedPrincipalIds.length) {
                        sortedPrincipalIds[principalCount++] = row.pid;
                    }
                }
                // The last user never sees a change of uid inside the loop, so it is flushed here.
                // An empty batch leaves userId at -1 and calls nothing.
                if (userId != -1L) {
                    cache.updatePrincipal(userId, Arrays.copyOf(sortedPrincipalIds, principalCount));
                }
            } finally {
                // Closed in finally so the database cursor is released even if the callback
                // throws.
                results.close();
            }
        }
    }

    /**
     * Row holder for the native extract query. Its constructor takes Number because the numeric
     * type a driver returns for these columns can vary; it converts each value to Long and keeps
     * nulls as null.
     */
    static class UserPrincipalRow {
        Long uid;
        Long pid;

        // Note: the types must be java numbers
        public UserPrincipalRow(Number uid, Number pid) {
            this.uid = uid != null ? uid.longValue() : null;
            this.pid = pid != null ? pid.longValue() : null;
        }
    }

    /**
     * Reads the cached principals for one account: the account itself plus its groups. The list is
     * empty when the cache holds nothing for it, and no order is imposed.
     */
    public List<Long> getPrincipalIds(long principalId) {
        SQLQuery<Long> query = createSQLQuery("select principal_id as pid from pss_user_principals where user_id = :uid", Long.class);
        query.setParameter("uid", principalId, StandardBasicTypes.LONG);
        query.addScalar("pid", StandardBasicTypes.LONG);
        return query.list();
    }

    /**
     * principalSubquery collects the owner's principals (the owner and its groups).
     * shareUserSubquery collects every account listed in createVideoSharesFor of any of those
     * principals. The outer query keeps the non-deleted accounts in the owner's silo. Example:
     * owner O is in group G, and G lists X, so X is returned if X shares O's silo.
     */
    public List<PssUserOrGroup> findCreateVideoSharesFor(PssUserOrGroup owner) {
        UserFilter userFilter = new UserFilter().includeDeleted(false).silo(owner.getSilo());
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, userFilter);

            JpaSubQuery<Long> principalSubquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserPrincipal> principal = principalSubquery.from(PssUserPrincipal.class);
            JpaJoin<PssUserPrincipal, PssUserOrGroup> userPrincipal = principal.join(PssUserPrincipal_.user, JoinType.INNER);
            principalSubquery.select(principal.get(PssUserPrincipal_.principalId)).where(userPrincipal.get(PssUserOrGroup_.id).equalTo(owner.getId()));

            JpaSubQuery<Long> shareUserSubquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserOrGroup> shareUser = shareUserSubquery.from(PssUserOrGroup.class);
            JpaSetJoin<PssUserOrGroup, PssUserOrGroup> shareUserPrincipal = shareUser.join(PssUserOrGroup_.createVideoSharesFor, JoinType.INNER);
            shareUserSubquery.select(shareUserPrincipal.get(PssUserOrGroup_.id))
                    .distinct(true)
                    .where(shareUser.get(PssUserOrGroup_.id).in(principalSubquery));

            predicates.add(root.get(PssUserOrGroup_.id).in(shareUserSubquery));
        });
        return findByCriteria(query);
    }

    public List<PssUserOrGroup> findImmediateGroupMembers(Long parentGroupdId) {
        // The immediate flag is set and includeDeleted keeps its default of true, so deleted
        // direct members are included.
        UserFilter filter = new UserFilter().parentGroup(parentGroupdId, true);
        return findWithNoJoins(filter, null);
    }


    /**
     * Built with buildCriteriaQueryWithJoins, so roles, silo and rfidIds are always fetched as
     * well. includeNetworks and includeAllRelationships add further left fetch joins to load those
     * collections in the same query.
     */
    public List<PssUserOrGroup> getPssUsersOrGroups(PssUserType type, boolean includeDeleted, boolean includeNetworks, boolean includeAllRelationships, PssUserOrGroup.SortBy sortBy, Boolean sortAscending) {

        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            if (type != null) {
                predicates.add(root.get(PssUserOrGroup_.type).equalTo(type));
            }
            if (!includeDeleted) {
                predicates.add(builder.notEqual(root.get(PssUserOrGroup_.state), PssUserOrGroup.PssUserState.DELETED));
            }
            if (includeNetworks) {
                root.fetch(PssUserOrGroup_.wifiNetworks, JoinType.LEFT);
            }
            if (includeAllRelationships) {
                root.fetch(PssUserOrGroup_.stats, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.supervisedUsers, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.createIncidentSharesFor, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.userGroups, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.autoShareWithUsers, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.createVideoSharesFor, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.usersWhoAutoShareWithMe, JoinType.LEFT);
            }
            if (sortBy != null) {
                Order order;
                // A null sortAscending counts as ascending.
                SortDirection sortDirection = sortAscending == null ? SortDirection.ASCENDING : sortAscending ? SortDirection.ASCENDING :
                        SortDirection.DESCENDING;
                switch (sortBy) {
                    case USERNAME:
                        order = builder.sort(root.get(PssUserOrGroup_.usernameLower), sortDirection);
                        criteriaQuery.orderBy(order);
                        break;
                    case FIRST_NAME:
                    // FIRST_NAME and LAST_NAME both sort on displayName.
                    case LAST_NAME:
                        order = builder.sort(root.get(PssUserOrGroup_.displayName), sortDirection);
                        criteriaQuery.orderBy(order);
                        break;
                    case STATE:
                        order = builder.sort(root.get(PssUserOrGroup_.state), sortDirection);
                        criteriaQuery.orderBy(order);
                        break;
                    default:
                        // An unhandled sort value is logged, and the query runs without an ORDER
                        // BY.
                        LOG.error("Don't know how to handle sort criteria:%s", sortBy);
                }
            }
        });

        return findByCriteriaWithFetchJoins(query);
    }

    public List<WifiNetworkWithStaticIp> getWifiNetworks(PssUserOrGroup operator) {
        List<WifiNetworkReportEntry> networkReports = getWifiNetworkReports(operator);
        // Drops the report metadata and keeps one network per merged entry; a null operator gives
        // null.
        return (networkReports == null) ? null : networkReports.stream().map(report -> report.network).collect(Collectors.toList());
    }

    /**
     * Returns the wifi networks for the given user account, including those of
     * all of its principals (e.g. the groups it belongs to). Networks with the
     * same SSID are merged into one entry.
     *
     * @param operator operating user account
     * @return wifi networks
     */
    public List<WifiNetworkReportEntry> getWifiNetworkReports(PssUserOrGroup operator) {

        if (operator == null) {
            return null;
        }

        // The subquery takes the operator's principals from pss_user_principals. The operator is
        // one of its own principals, so it appears in the result alongside its groups, each with
        // its wifiNetworks fetched and ordered by usernameLower.
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

            root.fetch(PssUserOrGroup_.wifiNetworks, JoinType.LEFT);

            // subquery to get principal ids
            JpaSubQuery<PssUserOrGroup> subquery = criteriaQuery.subquery(PssUserOrGroup.class);
            JpaRoot<PssUserPrincipal> from = subquery.from(PssUserPrincipal.class);
            subquery.select(from.get(PssUserPrincipal_.principal)).where(from.get(PssUserPrincipal_.user).equalTo(operator));

            predicates.add(root.in(subquery));

            criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.usernameLower)));
        });

        // collect the networks, with the operator's own networks first
        PssUserOrGroup actualOperator = null;
        List<WifiNetworkReportEntry> result = new ArrayList<>();
        for (PssUserOrGroup ug : findByCriteria(query)) {
            // The operator's networks are held back and inserted at index 0, so they rank ahead of
            // every group's networks during the SSID merge.
            if (ug.equals(operator)) {
                actualOperator = ug;
            } else {
                result.addAll(WifiNetworkReportEntry.wrap(ug.getWifiNetworks(), ug));
            }
        }

        if (actualOperator != null) {
            result.addAll(0, WifiNetworkReportEntry.wrap(actualOperator.getWifiNetworks(), actualOperator));
        }


        // remove networks with the same SSID
        Map<ByteBuffer, WifiNetworkReportEntry> entries = new HashMap<>();
        for (Iterator<WifiNetworkReportEntry> it = result.iterator(); it.hasNext(); ) {
            WifiNetworkReportEntry entry = it.next();
            WifiNetworkReportEntry existing = entries.putIfAbsent(ByteBuffer.wrap(entry.network.getWifiNetwork().getSsid()), entry);
            if (existing != null) {
                it.remove();
                existing.sources.addAll(entry.sources);
            }
        }

        return result;
    }

    /**
     * Returns up to maxRecords objects modified since the given version whose id is greater than the given id,
     * ordered by id
     *
     * @param minHibernateVersion last version sent
     * @return set of modified objects
     */
    public List<PssUserOrGroup> findForReplication(final long minHibernateVersion, final long sendingFromUserId, final int maxRecords) {
        // The subquery picks at most maxRecords ids with version above minHibernateVersion and id
        // above sendingFromUserId, in id order, and the outer query loads those with their
        // collections fetched. The limit sits in the subquery because a limit on the fetch-joined
        // outer query would count joined rows, not accounts. For the next page, pass the last
        // returned id as sendingFromUserId.
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
                    root.fetch(PssUserOrGroup_.roles, JoinType.LEFT);
                    root.fetch(PssUserOrGroup_.autoShareWithUsers, JoinType.LEFT);
                    root.fetch(PssUserOrGroup_.supervisedUsers, JoinType.LEFT);

                    // Subquery below limits the result to the next batch of modified objects after the given id
                    JpaSubQuery<PssUserOrGroup> subquery = criteriaQuery.subquery(PssUserOrGroup.class);
                    JpaRoot<PssUserOrGroup> subqueryFrom = subquery.from(PssUserOrGroup.class);
                    subquery.select(subqueryFrom)
                            .where(builder.gt(subqueryFrom.get(PssUserOrGroup_.version), minHibernateVersion),
                                    builder.gt(subqueryFrom.get(PssUserOrGroup_.id), sendingFromUserId))
                            .orderBy(builder.asc(subqueryFrom.get(PssUserOrGroup_.id)))
                            .fetch(maxRecords);

                    predicates.add(root.in(subquery));

                    criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.id)));
                }
        );

        return findByCriteria(query);
    }

    /**
     * Finds a list of users without initializing relationships
     */
    public List<PssUserOrGroup> findWithNoJoins(UserFilter filter, Integer maxResults) {
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                addFindCriteria(builder, criteriaQuery, root, predicates, filter));
        return findByCriteria(query, maxResults);
    }

    public List<PssUserOrGroup> findAllWithNoJoins(UserFilter filter) {
        return findWithNoJoins(filter, null);
    }

    /**
     * Same as above, but excludes the specified user
     */
    public List<PssUserOrGroup> findWithNoJoinsExcluding(UserFilter filter, PssUserOrGroup excluded, Integer maxResults) {
        // The exclusion applies only to an account that has an id, so a null or unsaved excluded
        // account adds no predicate.
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            if (excluded != null && excluded.getId() != null) {
                predicates.add(builder.notEqual(root.get(PssUserOrGroup_.id), excluded.getId()));
            }
        });

        return findByCriteria(query, maxResults);
    }

    /**
     * Finds a list of users with initializing relationships
     */
    public List<PssUserOrGroup> findWithJoins(UserFilter filter, Integer maxResults) {
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) ->
                addFindCriteria(builder, criteriaQuery, root, predicates, filter));

        return findByCriteriaWithFetchJoins(query, maxResults);
    }

    public List<PssUserOrGroup> findAllWithJoins(UserFilter filter) {
        return findWithJoins(filter, null);
    }

    /**
     * Create a criteria query for PssUserOrGroup that fetches the roles, silo and RFID ids
     */
    protected JpaCriteriaQuery<PssUserOrGroup> buildCriteriaQueryWithJoins(DAO.CriteriaQueryFunctionWithPredicates<PssUserOrGroup> queryFunction) {

        // The three fetches are added before the caller's function runs, so every query built here
        // loads roles, silo and rfidIds. Left joins keep accounts that have none of them.
        return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.roles, JoinType.LEFT);
            root.fetch(PssUserOrGroup_.silo, JoinType.LEFT);
            root.fetch(PssUserOrGroup_.rfidIds, JoinType.LEFT);

            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    public void processAll(PssUserType type, QueryResultProcessor<PssUserOrGroup> processor) {
        // A new UserFilter includes deleted and disabled accounts, so every account of the given
        // type is processed, and every account when type is null.
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                addFindCriteria(builder, criteriaQuery, root, predicates, new UserFilter().type(type)));
        processResultsWithNoJoinsByCriteria(query, processor);
    }

    public void processWithNoJoins(UserFilter filter, Integer maxResults, QueryResultProcessor<PssUserOrGroup> processor) {
        JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Despite the method name, rfidIds is fetch-joined here before the filter predicates
            // are added.
            root.fetch(PssUserOrGroup_.rfidIds, JoinType.LEFT);
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
        });

        processResultsWithNoJoinsByCriteria(query, maxResults, null, processor);
    }

    public void processWithNoJoins(UserFilter filter, QueryResultProcessor<PssUserOrGroup> processor) {
        processWithNoJoins(filter, null, processor);
    }

    public PssUserOrGroup initialize(PssUserOrGroup ug) {
        // Loads each lazy association so the entity can be used after its session closes; this
        // needs an open session at the time of the call. Null is returned unchanged.
        if (ug != null) {
            // initialize
            Hibernate.initialize(ug.getUsersWhoAutoShareWithMe());
            Hibernate.initialize(ug.getSupervisedUsers());
            Hibernate.initialize(ug.getAutoShareWithUsers());
            Hibernate.initialize(ug.getCreateVideoSharesFor());
            Hibernate.initialize(ug.getCreateIncidentSharesFor());
            Hibernate.initialize(ug.getUserGroups());
            Hibernate.initialize(ug.getRoles());
            Hibernate.initialize(ug.getSilo());
            Hibernate.initialize(ug.getStats());
        }
        return ug;
    }

    public int count(UserFilter filter) {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter, false);
            criteriaQuery.select(builder.count(root));
        }, Long.class);

        // The count comes back as a Long and is narrowed to int.
        Long count = findUniqueResult(query);
        return count.intValue();
    }

    public void removeRelationsForDeletedUserOrGroup(PssUserOrGroup ug) {
        // delete all relationships with other users
        if (ug.isTransient()) { // don't except on new users - all is deleted anyway
            return;
        }

        // Each account can sit on either side of these join tables, so both columns are matched.
        // The deletes are native SQL, so collections already loaded in the session are not changed
        // by them, and pss_user_principals is left for the cache update.
        createSQLQuery("delete from user_auto_share_user where share_with_user_id = :uid or user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from user_supervised_user where user_id = :uid or supervised_user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from pss_user_parent_group where user_id = :uid or group_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from pss_user_roles where pss_user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from pss_user_hidden_messages where user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from user_ble_profile where pss_user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
    }

    public Long getMaxHibernateVersionNumber() {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(builder.max(root.get(PssUserOrGroup_.version)).asLong());
        }, Long.class);

        Long max = findUniqueResult(query);
        // max() yields null on an empty table, which is reported as 0.
        return max != null ? max.longValue() : 0L;
    }

    public int getUserGroupCount() {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Counts only non-deleted accounts of type GROUP.
            predicates.add(builder.equal(root.get(PssUserOrGroup_.type), PssUserType.GROUP));
            predicates.add(builder.notEqual(root.get(PssUserOrGroup_.state), PssUserOrGroup.PssUserState.DELETED));
            criteriaQuery.select(builder.countDistinct(root.get(PssUserOrGroup_.id)));
        }, Long.class);

        Long count = findUniqueResult(query);
        return count.intValue();
    }

    public boolean isAttached(PssUserOrGroup ug) {
        // Tells whether this exact instance is managed by the current session, not merely whether
        // a row with its id exists.
        return getSession(false).contains(ug);
    }

    /**
     * Mutable, chainable set of criteria read by addFindCriteria; each setter stores one field and
     * returns this. includeDeleted and includeDisabled default to true, so a bare filter does not
     * hide deleted or disabled accounts.
     */
    public static class UserFilter {
        public PssUserType type;
        public Long lastId;
        public String username;
        public String displayName;
        public String nameGlob;
        public List<List<Long>> roleIds;
        public String rfidId;
        public boolean includeDeleted = true;
        public boolean includeDisabled = true;
        public Silo silo;
        public Long supervisedByUserId;
        public Long supervisesUserId;
        public Long parentGroupId;
        public boolean immediateParentGroupMembersOnly;
        public String email;
        public String authenticationId;
        public String authenticationIdExact;
        public String analyticsTrackingId;
        public Integer minOriginFlagIntValue;
        public List<AnalyticsEnrolmentState> analyticsEnrolmentStates;

        public UserFilter() {
        }

        public UserFilter type(PssUserType type) {
            this.type = type;
            return this;
        }

        public UserFilter includeDeleted(boolean includeDeleted) {
            this.includeDeleted = includeDeleted;
            return this;
        }

        public UserFilter includeDisabled(boolean includeDisabled) {
            this.includeDisabled = includeDisabled;
            return this;
        }

        public UserFilter parentGroup(Long parentGroupId, boolean immediateParentGroupMembersOnly) {
            this.parentGroupId = parentGroupId;
            this.immediateParentGroupMembersOnly = immediateParentGroupMembersOnly;
            return this;
        }

        public UserFilter username(String username) {
            this.username = username;
            return this;
        }

        public UserFilter displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public UserFilter name(String name) {
            this.nameGlob = name;
            return this;
        }

        public UserFilter rfid(String rfidId) {
            this.rfidId = rfidId;
            return this;
        }

        public UserFilter supervisedBy(Long id) {
            this.supervisedByUserId = id;
            return this;
        }

        public UserFilter supervises(Long id) {
            this.supervisesUserId = id;
            return this;
        }

        public UserFilter roleIds(List<List<Long>> roleIds) {
            this.roleIds = roleIds;
            return this;
        }

        public UserFilter silo(Silo silo) {
            this.silo = silo;
            return this;
        }

        public UserFilter lastId(Long lastId) {
            this.lastId = lastId;
            return this;
        }

        public UserFilter email(String email) {
            this.email = email;
            return this;
        }

        public UserFilter authenticationId(String authenticationId) {
            this.authenticationId = authenticationId;
            return this;
        }

        public UserFilter authenticationIdExact(String authenticationIdExact) {
            this.authenticationIdExact = authenticationIdExact;
            return this;
        }

        public UserFilter fromAutoProvisioning() {
            // Stores the smallest of the three auto-provisioning OriginFlag values as the minimum
            // origin flag for the filter.
            minOriginFlagIntValue = Math.min(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso.value,
                    Math.min(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso.value, PssUserOrGroup.OriginFlag.auto_provisioned.value));
            return this;
        }

        public UserFilter analyticsEnrolmentStates(List<AnalyticsEnrolmentState> analyticsEnrolmentStates){
            this.analyticsEnrolmentStates = analyticsEnrolmentStates;
            return this;
        }

        public UserFilter analyticsTrackingId(String analyticsTrackingId){
            this.analyticsTrackingId = analyticsTrackingId;
            return this;
        }
    }

    public static class ManagementHighLevelSummaryReportUserCounts {
        public long count;
        public long activeCount;

        /**
         * Takes Number for the native query's two count columns and stores them as longs; a null
         * count would fail here.
         */
        public ManagementHighLevelSummaryReportUserCounts(Number count, Number activeCount) {
            this.count = count.longValue();
            this.activeCount = activeCount.longValue();
        }
    }

    public ManagementHighLevelSummaryReportUserCounts getInfoForManagementHighLevelSummaryReport(PssRole reportUserRole, Date startDate, Date endDate) {
        // Counts non-deleted USER accounts that hold reportUserRole directly or through a group
        // (via pss_user_principals). Among them, active_user_count counts those whose lower-cased
        // audit user name has an event from DeviceDao.UNDOCK_ASSIGN_EVENTS strictly between the
        // two dates. The subquery is DISTINCT per name, so the left join adds at most one row per
        // account and COUNT(*) is not inflated. Type and state are compared as enum ordinals.
        String queryStr = "SELECT COUNT(*) as user_count, COUNT( DISTINCT x.activeUser ) as active_user_count FROM pss_user pu" +
                " LEFT JOIN ( SELECT DISTINCT (LOWER( au.user_name ) ) activeUser FROM audit_log al INNER JOIN audit_user au ON  al.affected_user_id = au.id" +
                " WHERE al.event_type in ( " + StringUtil.cList(DeviceDao.UNDOCK_ASSIGN_EVENTS) + ") AND al.timestamp > :startDate AND al.timestamp < :endDate ) x on  x" +
                ".activeUser = pu.username_lower " +
                "WHERE pu.id in (SELECT pup.user_id FROM pss_user_principals pup INNER JOIN pss_user_roles pur ON pup.principal_id = pur.pss_user_id AND pur" +
                ".pss_role_id = :role ) AND pu.type = " + PssUserType.USER.ordinal() + " AND pu.state != " + PssUserOrGroup.PssUserState.DELETED.ordinal();

        SQLQuery<ManagementHighLevelSummaryReportUserCounts> query =
                createSQLQuery(queryStr, ManagementHighLevelSummaryReportUserCounts.class)
                        .setParameter("role", reportUserRole.getId(), StandardBasicTypes.LONG)
                        .setParameter("startDate", startDate, StandardBasicTypes.TIMESTAMP)
                        .setParameter("endDate", endDate, StandardBasicTypes.TIMESTAMP);
        return query.uniqueResult();
    }

    public int getHighestTierForUser(PssUserOrGroup ug) {
        // Takes the minimum role_assignment_tier over the roles of every principal of the account,
        // so group roles count too. MIN returns null when no role is found, which maps to
        // PssRole.MAX_ASSIGNMENT_TIER.
        SQLQuery<Integer> query =
                createSQLQuery("SELECT MIN(pr.role_assignment_tier) FROM pss_user_principals pup JOIN pss_user_roles pur ON pur.pss_user_id = pup.principal_id JOIN pss_role pr ON pr.id = pss_role_id WHERE pup.user_id = :userId", Integer.class)
                        .setParameter("userId", ug.getId(), StandardBasicTypes.LONG);

        // no roles assigned
        if (query.uniqueResult() == null) {
            return PssRole.MAX_ASSIGNMENT_TIER;
        }

        return query.uniqueResult();
    }
}
