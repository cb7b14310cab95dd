/*
 * Hands out PssHibernateThreadContext instances for normal, read-only and outer use, the last with
 * a read-only choice.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.PssHibernateThreadContext;

public interface PssDatabaseProvider
{
    PssHibernateThreadContext getContext();
    PssHibernateThreadContext getReadOnlyContext();
    PssHibernateThreadContext getOuterContext( boolean readOnly );
}
