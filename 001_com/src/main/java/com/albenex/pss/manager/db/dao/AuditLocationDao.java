/*
 * Looks up AuditLocation rows and creates them on demand, so each combination of basestation,
 * type, identifier and display name resolves to a stored row. The first overload takes those four
 * values from a location object. The second runs the query and saves a new row when nothing
 * matches. createLocalLocation uses this to get the row for Basestation.LOCAL and passes it to
 * AuditLocation.setupLocalLocation.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.Basestation;

import jakarta.persistence.criteria.JoinType;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class AuditLocationDao extends DAO<AuditLocation> {

	public AuditLocationDao() {
		super(AuditLocation.class);
	}

	public AuditLocation findById(Long id) {
		return get(id);
	}

	/**
	 * Returns the stored match, which may be a different instance from the argument. The argument
	 * itself is not saved.
	 */
	public AuditLocation findOrCreate(AuditLocation location) {
		return findOrCreate(location.getBasestation(), location.getType(),
			location.getIdentifier(), location.getDisplayName());
	}

	public AuditLocation findOrCreate(Basestation basestation, AuditLocationType type, String identifier,
		String displayName) {

		JpaCriteriaQuery<AuditLocation> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			root.fetch(AuditLocation_.basestation, JoinType.LEFT);
			where.add(builder.equal(root.get(AuditLocation_.basestation), basestation));
			where.add(builder.equal(root.get(AuditLocation_.type), type));
			// A null value needs isNull because SQL equality with null never matches. Without this
			// branch, a null identifier or display name would never find its existing row, and a
			// new row would be saved on every call.
			if (identifier == null) {
				where.add(builder.isNull(root.get(AuditLocation_.identifier)));
			}
			else {
				where.add(builder.equal(root.get(AuditLocation_.identifier), identifier));
			}
			if (displayName == null) {
				where.add(builder.isNull(root.get(AuditLocation_.displayName)));
			}
			else {
				where.add(builder.equal(root.get(AuditLocation_.displayName), displayName));
			}

		});
		AuditLocation result = findUniqueByCriteria(query, 1);
		// No match, so a new location is built from the same four values and saved before it is
		// returned.
		if (result == null) {
			result = new AuditLocation(basestation, type, identifier, displayName);
			save(result);
		}
		return result;

	}

	public void createLocalLocation() {

		// The local location has no identifier or display name and the Unknown type.
		AuditLocation location = findOrCreate(Basestation.LOCAL, AuditLocationType.Unknown, null, null);
		AuditLocation.setupLocalLocation(location);
	}

}
