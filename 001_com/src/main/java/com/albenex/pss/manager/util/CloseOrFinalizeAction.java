package com.albenex.pss.manager.util;

import java.io.Closeable;

/**
 * Helper class to perform an action once on object finalization or explicit close
 */
public class CloseOrFinalizeAction implements Closeable {
    private Runnable action;
    private boolean closed;

    public CloseOrFinalizeAction(Runnable action) {
        this.action = action;
        // A null action counts as already closed, so it is never run.
        this.closed = action == null;
    }

    @Override
    public synchronized void close() {
        // close and finalize share the flag under one lock, so the action runs at most once.
        if (!closed) {
            closed = true;
            action.run();
        }
    }

    @Override
    protected synchronized void finalize() throws Throwable {
        if (!closed) {
            closed = true;
            action.run();
        }
    }
}
