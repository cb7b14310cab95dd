/*
 * Builds criteria queries over ExportProfile for lookups by type, id, offsite service type and
 * clip-tracking flag, and for lists of visible profiles filtered by access control.
 * getProfilesForUserRestriction is a subquery shared by getAvailable and
 * getAllProfilesForUserOrGroup. It links a user's principals to each profile's access control
 * list. getById, through the private initialize helper, forces the lazy access control list of the
 * fetched profile to load.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportProfile_;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;

import jakarta.persistence.criteria.Predicate;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;

public class ExportProfileDao extends DAO<ExportProfile> {
	public ExportProfileDao() {
		super(ExportProfile.class);
	}

	/**
	 * Matches on profile type and passes 1 as the second argument to findUniqueByCriteria.
	 */
	public ExportProfile getForType(ExportProfileType exportProfileType) {
		JpaCriteriaQuery<ExportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(ExportProfile_.type), exportProfileType))
		);
		return findUniqueByCriteria(query, 1);
	}

	/**
	 * A null id returns null without querying. Otherwise the entity is loaded and its access
	 * control list is initialized when the entity exists.
	 */
	public ExportProfile getById(Long id) {
		if (id == null) {
			return null;
		}
		ExportProfile exportProfile = super.get(id);
		initialize(exportProfile);
		return exportProfile;
	}

	/**
	 * Only visible profiles are returned. When the ACL check applies (not skipped and a user is
	 * given), a profile passes if the user reaches it through a principal or if its ACL is
	 * disabled. A null user therefore skips the ACL restriction just like skipAclCheck.
	 */
	public List<ExportProfile> getAvailable(boolean skipAclCheck, PssUserOrGroup loggedInUser) {
		JpaCriteriaQuery<ExportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(ExportProfile_.visible), Boolean.TRUE));
			if (!skipAclCheck && loggedInUser != null) {
				predicates.add(builder.or(
						getProfilesForUserRestriction(builder, criteriaQuery, root, loggedInUser),
						builder.equal(root.get(ExportProfile_.aclEnabled), Boolean.FALSE)
				));
			}
			//If The clearance feature of PSS has expired or is not available then don't return the profile
			if (!PssOptionalFeature.hasClearance()) {
				predicates.add(builder.notEqual(root.get(ExportProfile_.type), ExportProfileType.GENETEC_CLEARANCE));
			}


			// Descending on the boolean defaultProfile puts default profiles first, then sorts by
			// type and then by name.
			criteriaQuery.orderBy(
					builder.desc(root.get(ExportProfile_.defaultProfile)),
					builder.asc(root.get(ExportProfile_.type)),
					builder.asc(root.get(ExportProfile_.name)));
		});

		return findByCriteria(query);
	}

	/**
	 * Unlike getAvailable, this applies neither the visibility filter nor the clearance filter nor
	 * the aclEnabled shortcut.
	 */
	public List<ExportProfile> getAllProfilesForUserOrGroup(PssUserOrGroup userOrGroup) {
		JpaCriteriaQuery<ExportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(getProfilesForUserRestriction(builder, criteriaQuery, root, userOrGroup))
		);

		return findByCriteria(query);
	}

	/**
	 * The subquery cross-joins user principals with profiles and their ACL members. It keeps
	 * profiles whose ACL contains a principal belonging to the given user, and the outer root must
	 * be IN that set.
	 */
	private Predicate getProfilesForUserRestriction(HibernateCriteriaBuilder builder, JpaCriteriaQuery<ExportProfile> criteriaQuery,
	                                                JpaRoot<ExportProfile> root, PssUserOrGroup user) {
		JpaSubQuery<ExportProfile> subquery = criteriaQuery.subquery(ExportProfile.class);
		JpaRoot<PssUserPrincipal> userPrincipal = subquery.from(PssUserPrincipal.class);
		JpaRoot<ExportProfile> exportProfile = subquery.from(ExportProfile.class);
		JpaSetJoin<ExportProfile, PssUserOrGroup> exportProfileAcl = exportProfile.join(ExportProfile_.accessControlList);
		subquery.select(exportProfile)
				.where(builder.equal(userPrincipal.get(PssUserPrincipal_.user), user),
						builder.equal(exportProfileAcl, userPrincipal.get(PssUserPrincipal_.principal)));

		return builder.in(root).value(subquery);
	}

	private void initialize(ExportProfile ep) {
		if (ep != null) {
			Hibernate.initialize(ep.getAccessControlList());
		}
	}

	/**
	 * Delegates with onlyVisible false, so hidden profiles are included.
	 */
	public List<ExportProfile> findForServiceType(OffsiteServiceType offsiteServiceType) {
		return findForServiceType (offsiteServiceType, false);
	}

	public List<ExportProfile> findForServiceType(OffsiteServiceType offsiteServiceType, boolean onlyVisible) {
		JpaCriteriaQuery<ExportProfile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(ExportProfile_.offsiteServiceType), offsiteServiceType));
			if (onlyVisible) {
				predicates.add(builder.equal(root.get(ExportProfile_.visible), true));
			}
		});

		return findByCriteria(query);
	}

	/**
	 * True when the count of profiles with incidentClipExportTracking set is at least one.
	 */
	public boolean existsClipTrackingExportProfile() {
		return countByCriteria((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isTrue(root.get(ExportProfile_.incidentClipExportTracking)));
		}) > 0;
	}
}
