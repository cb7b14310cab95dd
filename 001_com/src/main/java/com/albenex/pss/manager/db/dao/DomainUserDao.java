/*
 * Looks up DomainUser records with criteria queries built by the inherited DAO helpers, either by
 * username plus domain name or by id. Each lookup goes through findUniqueByCriteria for a single
 * result.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.DomainUser_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DomainUserDao extends DAO<DomainUser> {
	public DomainUserDao() {
		super(DomainUser.class);
	}

	/**
	 * A null domainname is compared as the empty string, so a caller passing null matches users
	 * stored with an empty domain name rather than applying an IS NULL test.
	 */
	public DomainUser find(String username, String domainname) {
		JpaCriteriaQuery<DomainUser> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(DomainUser_.username), username),
						builder.equal(root.get(DomainUser_.domainname), domainname == null ? "" : domainname))
		);
		return findUniqueByCriteria(query);
	}

	public DomainUser getById(long id){
		JpaCriteriaQuery<DomainUser> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
				predicates.add(builder.equal(root.get(DomainUser_.id), id))
		);
		return findUniqueByCriteria(query);
	}
}
