/*
 * Reads VehicleNetworkProfile entities. Name, UUID and list lookups fetch the networks collection
 * in the same query through a left join, so profiles without networks are still returned. Name and
 * list lookups skip soft-deleted profiles; the UUID lookup does not.
 */
package com.albenex.pss.manager.db.dao;

import static jakarta.persistence.criteria.JoinType.LEFT;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile_;

import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.UUID;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * @see DAO Please inspect class comments for important functional semantics.
 */
public class VehicleNetworkProfileDao extends DAO<VehicleNetworkProfile> {
	
	public VehicleNetworkProfileDao() {
		super(VehicleNetworkProfile.class);
	}
	
	/**
	 * Boxes the primitive id for the inherited get.
	 */
	public VehicleNetworkProfile get(long id) {
		return super.get(Long.valueOf(id));
	}
	
	public boolean isEmpty() {
		// Loads every profile to answer, so the cost grows with the table size.
		return findAll().isEmpty();
	}
	
	public VehicleNetworkProfile findByName(final String name) {
		CriteriaQueryFunctionWithPredicates<VehicleNetworkProfile> func = (cb, query, root, predicates) -> {
			root.fetch(VehicleNetworkProfile_.networks, LEFT);
			Predicate match = cb.equal(root.get(VehicleNetworkProfile_.name), name);
			Predicate nonDeleted = cb.isNull(root.get(VehicleNetworkProfile_.deletionTimeStamp));
			// Name must match exactly and deletionTimeStamp must be null, so a deleted profile
			// with the same name is not found.
			predicates.add(cb.and(match, nonDeleted));
		};
		JpaCriteriaQuery<VehicleNetworkProfile> q = buildCriteriaQuery(func);
		return findUniqueByCriteria(q);
	}
	
	public List<VehicleNetworkProfile> getProfiles() {
		CriteriaQueryFunctionWithPredicates<VehicleNetworkProfile> func = (cb, query, root, predicates) -> {
			root.fetch(VehicleNetworkProfile_.networks, LEFT);
			predicates.add(cb.isNull(root.get(VehicleNetworkProfile_.deletionTimeStamp)));
			// Sorting on the upper-cased name makes "alpha" and "Beta" order as A before B,
			// regardless of case.
			query.orderBy(cb.asc(cb.upper(root.get(VehicleNetworkProfile_.name))));
		};
		JpaCriteriaQuery<VehicleNetworkProfile> q = buildCriteriaQuery(func);
		return findByCriteria(q);
	}
	
	public VehicleNetworkProfile findByUuid(final UUID uuid) {
		// A null uuid returns null without a query; deleted profiles are not filtered out here.
		if (uuid == null) return null;
		CriteriaQueryFunctionWithPredicates<VehicleNetworkProfile> func = (cb, q, root, predicates) -> {
			root.fetch(VehicleNetworkProfile_.networks, LEFT);
			predicates.add(cb.equal(root.get(VehicleNetworkProfile_.uuid), uuid));
		};
		JpaCriteriaQuery<VehicleNetworkProfile> q = buildCriteriaQuery(func);
		return findUniqueByCriteria(q);
	}
}
