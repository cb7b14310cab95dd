/*
 * Creates DAOs reflectively through their no-argument constructor.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.BaseDAO;

import java.lang.reflect.Constructor;

public class DefaultDaoProvider implements DaoProvider {

    @Override
    public <T extends BaseDAO> T createDao(Class<T> daoClass) {
        try {
            Constructor<? extends BaseDAO> constructor = daoClass.getDeclaredConstructor();
            // Any failure, such as a missing constructor or one that throws, is rethrown wrapped
            // in an Error.
            return (T) constructor.newInstance();
        } catch (Throwable e) {
            throw new Error(e);
        }
    }

}
