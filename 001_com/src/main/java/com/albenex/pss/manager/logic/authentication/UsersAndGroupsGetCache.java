/*
 * Memoises user and group listing results keyed by query parameters, using two small Guava caches:
 * one for queries filtered by supervisor and one for all other queries. Entries expire 60 minutes
 * after last access. `get` picks the cache from the key's supervisor flag and on a miss fills the
 * entry by calling the caller's loader. `QueryBasedIndex` turns the parameters into a value key,
 * and `invalidate` empties both caches at once.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

class UsersAndGroupsGetCache {
    private static final Log LOG = Log.makeLog();

    /**
     * Holds at most two entries; a third distinct query evicts one.
     */
    private final Cache<QueryBasedIndex, List<UserNameAdto>> resultsWithoutSupervisor =
            CacheBuilder.newBuilder()
                    .maximumSize(2L)
                    .expireAfterAccess(Duration.ofMinutes(60))
                    .build();

    /**
     * Holds a single entry, so a query for a different supervisor replaces the one cached.
     */
    private final Cache<QueryBasedIndex, List<UserNameAdto>> resultsWithSpecifiedSupervisor =
            CacheBuilder.newBuilder()
                    .maximumSize(1L)
                    .expireAfterAccess(Duration.ofMinutes(60))
                    .build();

    /**
     * There is no per-key removal; every cached listing is dropped together.
     */
    void invalidate() {
        resultsWithoutSupervisor.invalidateAll();
        resultsWithSpecifiedSupervisor.invalidateAll();
    }

    List<UserNameAdto> get(QueryBasedIndex query, Callable<List<UserNameAdto>> refreshMethod) {

        try {
            // Guava's `get` runs the loader only on a miss and stores its result. Concurrent
            // callers for the same key wait for that one load.
            return query.supervisorQuery ?
                    resultsWithSpecifiedSupervisor.get(query, () -> refreshMethod.call()) :
                    resultsWithoutSupervisor.get(query, () -> refreshMethod.call());

        } catch (Exception e) {
            LOG.warn("Exception getting user or groups value: %s", e.toString());
            return Collections.emptyList();
        }
    }

    final static class QueryBasedIndex {

        static QueryBasedIndex formKeyObjectForQueryParams(
                PssUserOrGroup.PssUserType type,
                boolean includeDeleted,
                Silo silo,
                Long supervisedByUserId,
                PssPermission... permissions){

            // A null silo or supervisor becomes an empty Optional, which the constructor turns
            // into -1.
            return new QueryBasedIndex(
                    type,
                    includeDeleted,
                    Optional.ofNullable(silo),
                    Optional.ofNullable(supervisedByUserId),
                    permissionsString(permissions));
        }

        private final PssUserOrGroup.PssUserType type;
        private final boolean includeDeleted;
        private final long siloId;
        private final boolean supervisorQuery;
        private final long supervisedByUserId;
        private final String permissions;

        private QueryBasedIndex(
                PssUserOrGroup.PssUserType type,
                boolean includeDeleted,
                Optional<Silo> silo,
                Optional<Long> supervisorId,
                String permissions) {
            this.type = type;
            this.includeDeleted = includeDeleted;
            this.siloId = silo.map(s -> s.getId()).orElse(-1L);
            // This flag only routes the key to a cache and is left out of equality; a missing
            // supervisor is encoded in `supervisedByUserId` as -1.
            this.supervisorQuery = supervisorId.isPresent();
            this.supervisedByUserId = supervisorId.orElse(-1L);
            this.permissions = permissions;
        }

        /**
         * Sorting and `distinct` make permission order and repeats irrelevant to the key. For
         * example, permissions with ordinals 3, 1, 1 give "1,3"; no permissions give "".
         */
        private static String permissionsString(PssPermission...permissions) {
            return Arrays.stream(permissions)
                    .sorted()
                    .distinct()
                    .map(pssPermission -> Integer.toString(pssPermission.ordinal()))
                    .collect(Collectors.joining(","));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            QueryBasedIndex that = (QueryBasedIndex) o;

            // Compares every field except `supervisorQuery`, matching the fields hashed below.
            return includeDeleted == that.includeDeleted
                    && siloId == that.siloId
                    && supervisedByUserId == that.supervisedByUserId
                    && type == that.type
                    && StringUtil.areEqual(permissions, that.permissions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, includeDeleted, siloId, supervisedByUserId, permissions);
        }
    }
}
