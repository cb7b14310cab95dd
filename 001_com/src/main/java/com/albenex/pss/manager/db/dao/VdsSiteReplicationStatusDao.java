/*
 * Looks up the replication status of a VDS site account by matching the account's basestation.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * @see DAO Please inspect class comments for important functional semantics.
 */
public class VdsSiteReplicationStatusDao extends DAO<VdsSiteReplicationStatus> {
	
	public VdsSiteReplicationStatusDao() {
		super(VdsSiteReplicationStatus.class);
	}
	
	/**
	 * Returns null without querying when the site has no basestation; otherwise returns the single
	 * status row for that basestation through the unique lookup.
	 */
	public VdsSiteReplicationStatus getSiteStatus(VdsSiteAccount site) {
		VdsSiteReplicationStatus siteStatus = null;
		if (site.getBasestation() != null) {
			CriteriaQueryFunctionWithPredicates<VdsSiteReplicationStatus> func = (cb, query, root, predicates) -> {
				predicates.add(cb.equal(root.get(VdsSiteReplicationStatus_.basestation), site.getBasestation()));
			};
			JpaCriteriaQuery<VdsSiteReplicationStatus> q = buildCriteriaQuery(func);
			siteStatus = findUniqueByCriteria(q);
		}
		return siteStatus;
	}
}
