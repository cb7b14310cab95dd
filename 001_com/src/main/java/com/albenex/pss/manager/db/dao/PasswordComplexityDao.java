/*
 * Fetches the password complexity rules, either the standard set or the alternate one, chosen by a
 * flag.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity_;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PasswordComplexityDao extends DAO<PasswordComplexity> {
    public PasswordComplexityDao() {
		super(PasswordComplexity.class);
	}

	/**
	 * Expects exactly one row per value of the alternate flag; a missing row yields whatever
	 * findUniqueByCriteria gives for no match.
	 */
	public PasswordComplexity getPasswordComplexity(boolean isAlternate) {
    	JpaCriteriaQuery<PasswordComplexity> query =
    		buildCriteriaQuery(
    			(builder, queryCriteria, root, predList) ->
    				predList.add(builder.equal(root.get(PasswordComplexity_.alternate), isAlternate)));
    	return findUniqueByCriteria(query);
    }
}
