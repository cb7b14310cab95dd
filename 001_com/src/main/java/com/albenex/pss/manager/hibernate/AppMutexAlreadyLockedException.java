/*
 * Checked exception reporting that a lock is already held; the holder is kept for getHolder and
 * also named in the message.
 */
package com.albenex.pss.manager.hibernate;

public class AppMutexAlreadyLockedException extends Exception {
    private static final long serialVersionUID = 4820529980516698407L;
    
    private String holder;
    
    public AppMutexAlreadyLockedException(String holder) {
        super("The database is locked by " + holder);
        this.holder = holder;
    }

    public String getHolder() {
        return holder;
    }

}
