/*
 * Looks up a stored platform private key by its key id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.PlatformPrivateKey_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PlatformPrivateKeyDao extends DAO<PlatformPrivateKey> {
	
	public PlatformPrivateKeyDao() {
		super(PlatformPrivateKey.class);
	}
	
    /**
     * Matches keyId exactly and returns the single row found by findUniqueByCriteria; a null keyId
     * is compared as given.
     */
    public PlatformPrivateKey find(String keyId) {
        JpaCriteriaQuery<PlatformPrivateKey> q =
            buildCriteriaQuery(
    		(builder, query, root, predList) ->
    			predList.add(builder.equal(root.get(PlatformPrivateKey_.keyId), keyId))
    		);
        return findUniqueByCriteria(q);
    }
}
