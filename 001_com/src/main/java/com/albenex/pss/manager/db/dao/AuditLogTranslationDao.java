/*
 * Binds the DAO base to AuditLogTranslation entities and adds no queries of its own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AuditLogTranslation;

public class AuditLogTranslationDao extends DAO<AuditLogTranslation> {

	public AuditLogTranslationDao() {
		super(AuditLogTranslation.class);
	}

}
