/*
 * Holds the database type for the process, with an optional per-thread override. get() prefers the
 * thread's value, falls back to the global one, and throws an Error when neither is set.
 */
package com.albenex.pss.manager.hibernate;

public enum DatabaseType {
    SQLSERVER, POSTGRES;

    private static DatabaseType databaseType;

    /**
     * A null thread value, whether never set or set to null, falls back to the global type.
     */
    private static ThreadLocal<DatabaseType> threadDatabaseType = new ThreadLocal<>();

    public static DatabaseType get() {
        DatabaseType dt = threadDatabaseType.get();
        if (dt == null) {
            dt = databaseType;
        }
        if (dt == null) {
            throw new Error("databaseType not set");
        }
        return dt;
    }

    public static boolean isDatabaseTypeSet() {
        return threadDatabaseType.get() != null  ||  databaseType != null;
    }

    public static void setDatabaseType(DatabaseType databaseType) {
        DatabaseType.databaseType = databaseType;
    }

    public static void setThreadLocalDatabaseType(DatabaseType databaseType) {
        threadDatabaseType.set(databaseType);
    }

    public static DatabaseType getThreadLocalDatabaseType() {
        return threadDatabaseType.get();
    }

}
