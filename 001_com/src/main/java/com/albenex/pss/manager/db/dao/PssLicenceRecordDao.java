/*
 * Reads licence records: those not deleted, one by its licence id, and those marked as coming from
 * the CVM.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.licence.PssLicenceRecord_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PssLicenceRecordDao extends DAO<PssLicenceRecord> {
	
	public PssLicenceRecordDao() {
		super(PssLicenceRecord.class);
	}

    /**
     * A record counts as visible only while its deletionDate is null, so soft-deleted records stay
     * in the table but are left out.
     */
    public List<PssLicenceRecord> findVisible() {
        JpaCriteriaQuery<PssLicenceRecord> q =
            buildCriteriaQuery(
    			(builder, query, root, predList) ->
    				predList.add(builder.isNull(root.get(PssLicenceRecord_.deletionDate)))
    		);
		return findByCriteria(q);
    }

    /**
     * The id argument matches the licenceId attribute, not the entity's own key.
     */
    public PssLicenceRecord findById(String id) {
        JpaCriteriaQuery<PssLicenceRecord> q =
            buildCriteriaQuery(
       			(builder, query, root, predList) ->
       				predList.add(builder.equal(root.get(PssLicenceRecord_.licenceId), id))
    		);
        return findUniqueByCriteria(q);
    }
    
    /**
     * Returns all records with fromCvm true, whether or not they have a deletion date.
     */
    public List<PssLicenceRecord> getCvmLicences() {
        JpaCriteriaQuery<PssLicenceRecord> q =
            buildCriteriaQuery(
        		(builder, query, root, predList) ->
        			predList.add(builder.isTrue(root.get(PssLicenceRecord_.fromCvm)))
    		);
        return findByCriteria(q);
    }
}
