/*
 * Factory contract that returns a DAO instance of a requested class.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.BaseDAO;

public interface DaoProvider {
    
    public <T extends BaseDAO> T createDao(Class<T> daoClass);

}
