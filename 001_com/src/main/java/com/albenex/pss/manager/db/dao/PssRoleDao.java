/*
 * Reads PssRole rows through criteria queries and clears a role's link rows with native SQL. Most
 * lookups go through buildCriteriaQueryWithJoins, which left-fetches each role's
 * defaultDeviceProfiles before applying the caller's lambda. findForUserOrGroup uses the plain
 * builder instead. Several lookups exclude DELETED roles, while getAdminGroup and getByName match
 * on any state.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssRole_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.Collection;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class PssRoleDao extends DAO<PssRole> {

	public PssRoleDao() {
		super(PssRole.class);
	}

	/**
	 * Find the non-deleted role with specified <code>name</code>.
	 *
	 * @param name
	 *            - Name of role to find
	 * @return the role with specified name
	 */
	public PssRole find(String name) {
		// Unlike getByName, this adds a state condition, so a DELETED role with the same name is
		// ignored.
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(PssRole_.name), name));
			predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
		});
		return findUniqueByCriteria(query);
	}

	/**
	 * With includeDeleted true, deleted roles with this name are returned too. Ordering by state
	 * and then id gives a stable order across calls.
	 */
	public List<PssRole> findAll(String name, boolean includeDeleted) {
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(PssRole_.name), name));
			if (!includeDeleted)
				predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
			criteriaQuery.orderBy(builder.asc(root.get(PssRole_.state)), builder.asc(root.get(PssRole_.id)));
		});
		return findByCriteriaWithFetchJoins(query);
	}

	public List<PssRole> findAll(boolean includeDeleted) {
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			if (!includeDeleted)
				predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
			criteriaQuery.orderBy(builder.asc(root.get(PssRole_.state)), builder.asc(root.get(PssRole_.id)));
		});
		return findByCriteriaWithFetchJoins(query);
	}

	/**
	 * A role in DELETED state is treated like a missing id: the query matches nothing.
	 */
	public PssRole getNonDeletedById(long id) {
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(PssRole_.id), id));
			predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
		});
		return findUniqueByCriteria(query);
	}

	/**
	 * Sorts by roleType descending, then by upper-cased name, so 'admin' and 'Backup' compare as
	 * ADMIN and BACKUP.
	 */
	public List<PssRole> getPssRoles() {
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.notEqual(root.get(PssRole_.state), PssRole.PssRoleState.DELETED));
			criteriaQuery.orderBy(builder.desc(root.get(PssRole_.roleType)),
					builder.asc(builder.upper(root.get(PssRole_.name))));
		});
		return findByCriteriaWithFetchJoins(query);
	}

	/**
	 * The subquery collects roles attached to any PssUserOrGroup listed as a principal of the
	 * given user in PssUserPrincipal. The outer query keeps roles in that set. user must be
	 * non-null because its id is read. The plain builder means defaultDeviceProfiles are not
	 * fetched and DELETED roles are not filtered out.
	 */
	public Collection<PssRole> findForUserOrGroup(PssUserOrGroup user) {
		JpaCriteriaQuery<PssRole> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			JpaSubQuery<PssRole> subquery = criteriaQuery.subquery(PssRole.class);
			JpaRoot<PssUserOrGroup> users = subquery.from(PssUserOrGroup.class);
			JpaSetJoin<PssUserOrGroup, PssRole> userRoles = users.join(PssUserOrGroup_.roles);
			JpaRoot<PssUserPrincipal> principals = subquery.from(PssUserPrincipal.class);
			subquery.select(userRoles)
					.where(builder.equal(principals.get(PssUserPrincipal_.user).get(PssUserOrGroup_.id), user.getId()),
							builder.equal(principals.get(PssUserPrincipal_.principal), users));
			predicates.add(builder.in(root).value(subquery));
		});
		return findByCriteria(query);
	}

	/**
	 * The LEFT fetch is registered before the caller's lambda runs. Because it is LEFT, roles with
	 * no default device profiles still appear.
	 */
	protected JpaCriteriaQuery<PssRole> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<PssRole> queryFunction) {
		return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(PssRole_.defaultDeviceProfiles, JoinType.LEFT);
			queryFunction.apply(builder, criteriaQuery, root, predicates);
		});
	}

	public PssRole getAdminGroup() {
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			// Matches on roleType alone, with no state condition.
			predicates.add(builder.equal(root.get(PssRole_.roleType), PssRole.PssRoleType.ADMINISTRATORS));
		});
		return findUniqueByCriteria(query);
	}

	public PssRole getByName(String name) {
		// A null or empty name returns null without querying.
		if (StringUtil.isEmpty(name))
			return null;
		JpaCriteriaQuery<PssRole> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(PssRole_.name), name));
		});
		return findUniqueByCriteria(query);
	}

	public void removeRelationsForDeletedRole(PssRole role) {
		// A transient role has not been stored, so no link rows can reference it.
		if (role.isTransient())
			return;

		// Removes the role's rows from the user-role and role-device-profile link tables and
		// leaves the role row in place. Native SQL bypasses the persistence context, so
		// collections that are already loaded keep their old contents.
		createSQLQuery("delete from pss_user_roles where pss_role_id = :rid").setParameter("rid", role.getId(), StandardBasicTypes.LONG).executeUpdate();
		createSQLQuery("delete from pss_role_device_profile where pss_role_id = :rid").setParameter("rid", role.getId(), StandardBasicTypes.LONG).executeUpdate();
	}
}
