/*
 * Adapts Logic to the PssDatabaseProvider interface, passing each context request straight to the
 * matching Logic method and keeping no state of its own.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.db.PssDatabaseProvider;

public class PssDatabaseProviderImpl implements PssDatabaseProvider {
    private final Logic logic;

    public PssDatabaseProviderImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public PssHibernateThreadContext getContext() {
        return logic.getContext();
    }

    @Override
    public PssHibernateThreadContext getReadOnlyContext() {
        return logic.getReadOnlyContext();
    }

    @Override
    public PssHibernateThreadContext getOuterContext(boolean joinable) {
        // The joinable flag is passed on unchanged.
        return logic.getOuterContext(joinable);
    }
}
