/*
 * Gives IncidentVideoFileRemoval entities the generic DAO operations, with no queries of its own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.IncidentVideoFileRemoval;

public class IncidentVideoFileRemovalDao extends DAO<IncidentVideoFileRemoval> {
    public IncidentVideoFileRemovalDao() {
        super(IncidentVideoFileRemoval.class);
    }
}
