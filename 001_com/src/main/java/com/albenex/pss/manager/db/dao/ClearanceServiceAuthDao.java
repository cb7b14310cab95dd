/*
 * Binds the generic DAO base to the ClearanceServiceAuth entity class and adds no queries of its
 * own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ClearanceServiceAuth;

public class ClearanceServiceAuthDao extends DAO<ClearanceServiceAuth> {

    public ClearanceServiceAuthDao() {
        super(ClearanceServiceAuth.class);
    }

}
