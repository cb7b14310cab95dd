/*
 * Finds a recovered import record by its recovery id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.importer.model.PssRecoveredImport;
import com.albenex.pss.manager.hibernate.DAO;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class PssRecoveredImportDao extends DAO<PssRecoveredImport> {
	
	public PssRecoveredImportDao() {
		super(PssRecoveredImport.class);
	}

    /**
     * Uses the string attribute name "recoveryId" instead of a metamodel field, so renaming that
     * attribute breaks this query only when it runs.
     */
    public PssRecoveredImport find(String recoveryId) {
        JpaCriteriaQuery<PssRecoveredImport> q =
    		buildCriteriaQuery(
			(builder, query, root, predList) ->
			    predList.add(builder.equal(root.get("recoveryId"), recoveryId))
    	); 
        return getUniqueByCriteriaQuery(q);
    }
}
