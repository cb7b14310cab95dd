/*
 * Queries device profiles. Every query built through this class is first limited to rows without a
 * deletion timestamp and ordered by priority, then name, before the caller's own criteria are
 * applied. Family defaults and per-user defaults are simply the first profile in that order. The
 * per-user lookups share a nested subquery that walks from the user through principals and roles
 * to the roles' default device profiles. Role links for a deleted profile are removed with native
 * SQL on the join table.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfile_;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssRole_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.ListJoin;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.type.StandardBasicTypes;

public class DeviceProfileDao extends DAO<DeviceProfile>
{
    public DeviceProfileDao()
    {
        super(DeviceProfile.class);
    }

    public DeviceProfile get(long id)
    {
        return super.get(id);
    }

    public List<DeviceProfile> get(List<Long> ids)
    {
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(root.get(DeviceProfile_.id).in(ids));
        });
        return findByCriteria(query);
    }

    public boolean isEmpty()
    {
        return findAll().size() == 0;
    }

    /**
     * True when the profile is the first non-deleted profile of its own family, taken in
     * priority-then-name order.
     */
    public boolean isFamilyDefault(DeviceProfile profile)
    {
        return ObjectUtil.areEqual(profile, getFamilyDefaultProfile(profile.getFamily()));
    }

    public DeviceProfile getFamilyDefaultProfile(DeviceProfileFamily family)
    {
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.equal(root.get(DeviceProfile_.family), family)));
        return findUniqueByCriteria(query, 1);
    }

    /**
     * Adds one IN predicate: the profile must be among the default device profiles of a role the
     * given user holds through a PssUserPrincipal link. The inner subquery collects those roles
     * and the outer one their profiles, so a user with no roles matches no profiles.
     */
    private void getProfilesForUserRestriction(PssUserOrGroup user, HibernateCriteriaBuilder builder, CriteriaQuery<DeviceProfile> criteriaQuery, JpaRoot<DeviceProfile> root, Predicates predicates)
    {
        Subquery<DeviceProfile> profilesQuery = criteriaQuery.subquery(DeviceProfile.class);
        Root<PssRole> roles = profilesQuery.from(PssRole.class);
        ListJoin<PssRole, DeviceProfile> profileJoin = roles.join(PssRole_.defaultDeviceProfiles);
        profilesQuery.select(profileJoin);
        Subquery<PssRole> rolesQuery = profilesQuery.subquery(PssRole.class);
        Root<PssUserPrincipal> principals = rolesQuery.from(PssUserPrincipal.class);
        rolesQuery.select(principals.join(PssUserPrincipal_.principal).join(PssUserOrGroup_.roles));
        rolesQuery.where(builder.equal(principals.get(PssUserPrincipal_.user), builder.literal(user)));
        profilesQuery.where(builder.in(roles).value(rolesQuery));
        predicates.add(builder.in(root).value(profilesQuery));
    }

    public List<DeviceProfile> getAllProfilesForUser(PssUserOrGroup user)
    {
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            getProfilesForUserRestriction(user, builder, criteriaQuery, root, predicates));
        return findByCriteria(query);
    }

    public DeviceProfile getDefaultProfileForUser(PssUserOrGroup user, DeviceProfileFamily family)
    {
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            // Combines the user restriction with the family; priority and then name decide which
            // of several matching profiles is returned.
            getProfilesForUserRestriction(user, builder, criteriaQuery, root, predicates);
            predicates.add(builder.equal(root.get(DeviceProfile_.family), family));
        });
        return findUniqueByCriteria(query, 1);
    }

    @Override
    protected JpaCriteriaQuery<DeviceProfile> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<DeviceProfile> queryFunction)
    {
        // The deletion filter and the ordering are added before the caller's function runs. The
        // caller can therefore add more predicates, and a further orderBy call replaces this
        // default ordering.
        return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.isNull(root.get(DeviceProfile_.deletionTimeStamp)));
            criteriaQuery.orderBy(builder.asc(root.get(DeviceProfile_.priority)), builder.asc(root.get(DeviceProfile_.name)));
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    public DeviceProfile findByUuid(java.util.UUID uuid)
    {
        // A null uuid returns null without running a query.
        if (null == uuid)
            return null;
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.equal(root.get(DeviceProfile_.uuid), uuid)));
        return findUniqueByCriteria(query);
    }

    public List<DeviceProfile> findByUuids(List<UUID> defaultDeviceProfileUuids)
    {
        // Gets rid of the pesky nulls to prevent weirdness/problems with SQL
        List<UUID> uuids = defaultDeviceProfileUuids.stream()
            .filter(x -> x != null)
            .collect(Collectors.toList());
        // Returns null rather than an empty list when no non-null uuids remain, so callers must
        // check for null.
        if (uuids.isEmpty())
            return null;
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(root.get(DeviceProfile_.uuid).in(uuids)));
        return findByCriteria(query);
    }

    /**
     * Function for finding profile via name and family
     * @param name device profile name
     * @param profileFamily profile family
     * @return the first DeviceProfile of the device profile name and family specified given parameters else nothing
     */
    public DeviceProfile getProfileByName(String name, DeviceProfileFamily profileFamily)
    {
        // If either argument is null, null is returned without a query. Otherwise the first match
        // in priority-then-name order is returned.
        if (name == null || profileFamily == null) return null;
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.equal(root.get(DeviceProfile_.name), name));
            predicates.add(builder.equal(root.get(DeviceProfile_.family), profileFamily));
        });
        return findUniqueByCriteria(query, 1);
    }

    public List<DeviceProfile> getProfilesByFamily(DeviceProfileFamily profileFamily)
    {
        JpaCriteriaQuery<DeviceProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.equal(root.get(DeviceProfile_.family), profileFamily));
        });
        return getList(query);
    }

    public void removeRelationsForDeletedDeviceProfile(DeviceProfile profile)
    {
        // A transient profile has never been stored, so no join rows can reference it.
        if (profile.isTransient())
        {
            return;
        }
        // Removes the join rows that link roles to this profile, so no role keeps it among its
        // default device profiles.
        createSQLQuery("delete from pss_role_device_profile where device_profile_id = :dpid")
            .setParameter("dpid", profile.getId(), StandardBasicTypes.LONG)
            .executeUpdate();
    }
}
