/*
 * Extends the Hibernate thread context with a fixed reference to the PssDatabase that code running
 * in the context works with.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;

public class PssHibernateThreadContext extends HibernateThreadContext {
    public final PssDatabase db;

    public PssHibernateThreadContext(PssDatabase db, ThreadContextMode mode, boolean allowStaticAccess) {
        super(mode, allowStaticAccess);

        this.db = db;
    }
}
