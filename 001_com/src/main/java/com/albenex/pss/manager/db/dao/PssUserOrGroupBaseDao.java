/*
 * Turns a PssUserOrGroupDao.UserFilter into restrictions on a user-or-group criteria query. Each
 * filter field that is set adds one or more predicates to the shared Predicates object; fields
 * left unset add nothing. Role, RFID, parent-group and supervision filters become subqueries
 * correlated to the query root. The query's result type is generic, so the same criteria can serve
 * queries of any result type R. When ordering is requested, the method also fetches stats and
 * sorts by username.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssRole_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.UUID;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;

/**
 * Base DAO implementation for {@link PssUserOrGroup}.
 */
public class PssUserOrGroupBaseDao extends DAO<PssUserOrGroup> {

	protected PssUserOrGroupBaseDao() {
		super(PssUserOrGroup.class);
	}

	/**
	 * Convenience overload that always requests ordering and the stats fetch.
	 */
	public  <R> void addFindCriteria(HibernateCriteriaBuilder builder, JpaCriteriaQuery<R> criteriaQuery,
			JpaRoot<PssUserOrGroup> root, Predicates predicates, PssUserOrGroupDao.UserFilter filter) {
		addFindCriteria(builder, criteriaQuery, root, predicates, filter, true);
	}

	public  <R> void addFindCriteria(HibernateCriteriaBuilder builder, JpaCriteriaQuery<R> criteriaQuery,
			JpaRoot<PssUserOrGroup> root, Predicates predicates, PssUserOrGroupDao.UserFilter filter, boolean ordered) {
		if (filter.type != null) {
			predicates.add(root.get(PssUserOrGroup_.type).equalTo(filter.type));
		}
		// Compares the lower-cased username column with the lower-cased filter value, so the match
		// is exact but case-insensitive.
		if (filter.username != null) {
			predicates.add(root.get(PssUserOrGroup_.usernameLower)
					.equalTo(PssUserOrGroup.getLowerUserName(filter.username)));
		}
		// The display name goes to ilike unchanged, so only wildcards the caller supplies apply.
		// Email and authenticationId get surrounding % added instead.
		if (filter.displayName != null) {
			predicates.add(builder.ilike(root.get(PssUserOrGroup_.displayName), filter.displayName));
		}
		if (filter.email != null) {
			predicates.add(builder.ilike(root.get(PssUserOrGroup_.email), "%" + filter.email + "%"));
		}
		// A set authenticationId, matched as a substring, takes precedence; authenticationIdExact
		// is used only when authenticationId is null. Both go through ilike, so case is ignored
		// either way.
		if (filter.authenticationId != null) {
			predicates.add(
					builder.ilike(root.get(PssUserOrGroup_.authenticationId), "%" + filter.authenticationId + "%"));
		} else if (filter.authenticationIdExact != null) {
			predicates.add(builder.ilike(root.get(PssUserOrGroup_.authenticationId), filter.authenticationIdExact));
		}
		// A value that is not a valid UUID, such as "abc", adds an empty OR. JPA treats that as
		// false, so the query returns no rows instead of throwing.
		if (filter.analyticsTrackingId != null) {
			try {
				UUID trackingId = UUID.fromString(filter.analyticsTrackingId);
				predicates.add(root.get(PssUserOrGroup_.analyticsTrackingId).equalTo(trackingId));
			} catch (IllegalArgumentException e) {
				predicates.add(builder.or(new Predicate[0]));
			}
		}
		if (filter.nameGlob != null) {
			String test = SqlUtil.globToLike(filter.nameGlob);
			predicates.add(builder.or(builder.ilike(root.get(PssUserOrGroup_.username), test),
					builder.ilike(root.get(PssUserOrGroup_.displayName), test)));
		}
		// With both flags false, only ENABLED rows match. With includeDisabled alone, anything but
		// DELETED matches. With includeDeleted set, no state condition is added, whatever
		// includeDisabled says.
		if (!filter.includeDeleted) {
			if (!filter.includeDisabled) {
				predicates.add(root.get(PssUserOrGroup_.state).equalTo(PssUserOrGroup.PssUserState.ENABLED));
			} else {
				predicates.add(root.get(PssUserOrGroup_.state).equalTo(PssUserOrGroup.PssUserState.DELETED).not());
			}
		}
		// A null or empty collection means no restriction, not "match nothing".
		if (!CollectionUtil.isEmpty(filter.analyticsEnrolmentStates)) {
			predicates.add(root.get(PssUserOrGroup_.analyticsEnrolmentState).in(filter.analyticsEnrolmentStates));
		}
		// Keeps rows whose rfidIds collection contains the given id.
		if (filter.rfidId != null) {
			JpaSubQuery<PssUserOrGroup> subquery = criteriaQuery.subquery(PssUserOrGroup.class);
			JpaRoot<PssUserOrGroup> rfidUser = subquery.from(PssUserOrGroup.class);
			JpaSetJoin<PssUserOrGroup, String> rfid = rfidUser.join(PssUserOrGroup_.rfidIds, JoinType.INNER);
			subquery.select(rfidUser).where(rfid.equalTo(filter.rfidId));
			predicates.add(root.in(subquery));
		}
		// Each inner list adds its own predicate, and within a list any one role id suffices. For
		// [[1,2],[3]], one EXISTS requires role 1 or 2 and another requires role 3. A null inner
		// list is skipped; an empty one adds a false predicate.
		if (filter.roleIds != null) {
			for (List<Long> roleId : filter.roleIds) {
				if (roleId == null) {
					continue;
				}
				if (roleId.isEmpty()) {
					predicates.add(builder.or(new Predicate[0]));
				} else {
					// Correlated on the root id: a matching row is a PssUserPrincipal for this
					// user whose principal holds one of the listed roles.
					JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
					// 'user' is member of 'principal', which has one of the given roles
					JpaRoot<PssUserPrincipal> principal = subquery.from(PssUserPrincipal.class);
					JpaJoin<PssUserPrincipal, PssUserOrGroup> userJoin = principal.join(PssUserPrincipal_.user,
							JoinType.INNER);
					JpaJoin<PssUserPrincipal, PssUserOrGroup> principalJoin = principal
							.join(PssUserPrincipal_.principal, JoinType.INNER);
					JpaSetJoin<PssUserOrGroup, PssRole> roleJoin = principalJoin.join(PssUserOrGroup_.roles,
							JoinType.INNER);

					subquery.select(principal.get(PssUserPrincipal_.userId))
							.where(userJoin.get(PssUserOrGroup_.id).equalTo(root.get(PssUserOrGroup_.id)),
									roleJoin.get(PssRole_.id).in(roleId));
					predicates.add(builder.exists(subquery));
				}
			}
		}
		// The supervisor is a dummy entity built from the id and the root is the supervised
		// object. The supervisesUserId block below swaps these two arguments.
		if (filter.supervisedByUserId != null) {
			predicates.add(DaoUtil.userSupervisesObjectPredicate(builder, criteriaQuery,
					builder.literal(PssUserOrGroup.dummy(filter.supervisedByUserId)), root));
		}

		if (filter.parentGroupId != null) {
			// Direct members only: the root must list the parent group in its userGroups.
			if (filter.immediateParentGroupMembersOnly) {
				JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
				// 'user' is a direct member of the parent group
				JpaRoot<PssUserOrGroup> groupMember = subquery.from(PssUserOrGroup.class);
				JpaSetJoin<PssUserOrGroup, PssUserOrGroup> parentGroup = groupMember
						.join(PssUserOrGroup_.userGroups, JoinType.INNER);
				subquery.select(parentGroup.get(PssUserOrGroup_.id)).where(
						parentGroup.get(PssUserOrGroup_.id).equalTo(filter.parentGroupId),
						groupMember.get(PssUserOrGroup_.id).equalTo(root.get(PssUserOrGroup_.id)));
				predicates.add(builder.exists(subquery));

			} else {
				// The notEqual stops a row whose principal is the user itself from matching.
				// Without it, the parent group would be returned as its own member.
				JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
				// 'user' has the parent group as a principal other than itself
				JpaRoot<PssUserPrincipal> principal = subquery.from(PssUserPrincipal.class);
				JpaJoin<PssUserPrincipal, PssUserOrGroup> userJoin = principal.join(PssUserPrincipal_.user,
						JoinType.INNER);
				JpaJoin<PssUserPrincipal, PssUserOrGroup> principalJoin = principal.join(PssUserPrincipal_.principal,
						JoinType.INNER);

				subquery.select(principal.get(PssUserPrincipal_.userId)).where(
						userJoin.get(PssUserOrGroup_.id).equalTo(root.get(PssUserOrGroup_.id)),
						builder.notEqual(userJoin.get(PssUserOrGroup_.id), principalJoin.get(PssUserOrGroup_.id)),
						principalJoin.get(PssUserOrGroup_.id).equalTo(filter.parentGroupId));
				predicates.add(builder.exists(subquery));
			}
		}

		// NO_SILO is compared by reference and maps to a null silo column. A null filter silo adds
		// no restriction.
		if (filter.silo == Silo.NO_SILO) {
			// Only include users with no silo
			predicates.add(root.get(PssUserOrGroup_.silo).isNull());
		} else if (filter.silo != null) {
			// Only include users in the specified silo
			predicates.add(root.get(PssUserOrGroup_.silo).equalTo(filter.silo));
		}

		if (filter.supervisesUserId != null) {
			predicates.add(DaoUtil.userSupervisesObjectPredicate(builder, criteriaQuery, root,
					builder.literal(PssUserOrGroup.dummy(filter.supervisesUserId))));
		}

		// Keyset paging: rows come after the username of the entity with lastId. This only gives
		// consistent pages when results are ordered by username. An unknown lastId adds no
		// restriction.
		if (filter.lastId != null) {
			PssUserOrGroup tmpUserOrGroup = this.get(filter.lastId);
			if (tmpUserOrGroup != null) {
				predicates.add(builder.greaterThan(root.get(PssUserOrGroup_.username), tmpUserOrGroup.getUsername()));
			}
		}

		// originFlags is compared as an integer; a null or non-positive minimum is ignored.
		if (filter.minOriginFlagIntValue != null && filter.minOriginFlagIntValue > 0) {
			predicates.add(builder.greaterThanOrEqualTo(root.get(PssUserOrGroup_.originFlags).asInteger(), filter.minOriginFlagIntValue));
		}

		// Fetching stats only applies when the query returns the root entities, so queries with
		// another result type should pass false.
		if (ordered) {
			root.fetch(PssUserOrGroup_.stats, JoinType.LEFT);
			criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.username)));
		}
	}

}
