package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.db.dao.DaoUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.BindableType;

/**
 * Abstract base class for DAO classes.
 * <P>
 * Contains convenience methods for dealing with the {@link Session} including
 *  SQL-based queries.
 */
public abstract class BaseDAO {

    /**
     * an upper limit to the number of parameters in a query.
     */

    public static final int MAX_QUERY_PARAMETERS = 2099;

    /**
     * thread local variable for the query time out.
     * <P>
     * It is specified in seconds. Must be strictly greater than zero to be valid.
     * Otherwise is ignored. If invalid for a particular query then it is replaced by
     * {@value #DEFAULT_STATEMENT_TIMEOUT_SECS}
     */

    private static final ThreadLocal<Integer> threadLocalStatementTimeoutSecs = new ThreadLocal<>();

    /**
     * Default query timeout.
     * <P>
     * in seconds
     */
    private static final int DEFAULT_STATEMENT_TIMEOUT_SECS = 3600;
    
    /**
     * Has this DAO performed start up checks yet.
     */
    private boolean performedStartupChecks = false;
    
    /**
     * Set the statement timeout, in seconds, for the current thread.
     */
    public static void setThreadLocalStatementTimeoutSecs(Integer timeoutSecs) {
        // Persists on this thread until changed; null or a value of zero or less makes queries
        // fall back to the default.
        threadLocalStatementTimeoutSecs.set(timeoutSecs);
    }

    /**
     * Use this method when both a SQL Query is required and the result map to an
     *  {@link Entity}.
     * <P>
     * No additional parameters will be set.
     * @param queryString
     * @param resultClass
     * @return
     */
    protected <R> SQLQuery<R> createSQLQuery(String queryString, Class<R> resultClass) {
        // The cast picks the QueryParamList overload; a bare null would be ambiguous between
        // overloads.
        return createSQLQuery(queryString, (QueryParamList)null, resultClass);
    }
    
    /**
     * Use this method when both a SQL Query is required and the result map to an
     *  {@link Entity}.
     * <P>
     * No additional parameters will be set.
     * @param queryString
     * @param resultClass
     * @param tableAlias
     * @return
     */
    protected <R> SQLQuery<R> createSQLQuery(String queryString, Class<R> resultClass, String tableAlias) {
        return createSQLQuery(queryString, (QueryParamList)null, resultClass, tableAlias);
    }

    /**
     * Use this method when a SQL Query is required but there is no
     *  result class or parameters to set.
     * @param queryString
     * @return
     */
    protected SQLQuery<?> createSQLQuery(String queryString) {
        return createSQLQuery(queryString, (QueryParamList)null);
    }

    /**
     * Use this method when a SQL Query is required but there is no
     *  result class.
     * @param queryString
     * @param queryParamList
     * @return
     */
    protected SQLQuery<?> createSQLQuery(String queryString, QueryParamList queryParamList) {
        // Read-only session is enough here; the timeout is resolved per call so the current
        // thread's setting applies.
        return SQLQuery.createSQLQuery(getSession(false), computeStatementTimeoutSecs(), queryString, queryParamList);
    }

    /**
     * Use this method when a SQL Query is required and the result
     *  maps to an {@link Entity} class.
     * @param queryString
     * @param queryParamList
     * @param resultClass
     * @return
     */
    protected <R> SQLQuery<R> createSQLQuery(String queryString, QueryParamList queryParamList, Class<R> resultClass) {
        return SQLQuery.createSQLQuery(getSession(false), computeStatementTimeoutSecs(),
                   queryString, queryParamList, resultClass);
    }
    
    /**
     * Use this method when a SQL Query is required and the result
     *  maps to an {@link Entity} class.
     * <P>
     * @param queryString
     * @param queryParamList
     * @param resultClass
     * @param tableAlias
     * @return
     */
    protected <R> SQLQuery<R> createSQLQuery(String queryString, QueryParamList queryParamList, Class<R> resultClass,
             String tableAlias) {
        return SQLQuery.createSQLQuery(getSession(false), computeStatementTimeoutSecs(), queryString,
                queryParamList, resultClass, tableAlias);
    }
    
    /**
     * force a {@link Session#flush()}
     * <P>
     */
    protected void flush() {
        // Flushing writes pending changes, so a modifiable session is requested.
        this.getSession(true).flush();
    }

    /**
     * Get a {@link Session} in the correct context.
     * <P>
     * Typically this will be a thread local. 
     * @return
     */
    protected Session getSession(boolean requireModifyableSession) {
        Session result = HibernateContext.getSession(requireModifyableSession); 
        // Startup checks run before the flag is set, so if performStartupChecks throws the flag
        // stays false and the checks are retried on the next call.
        if (!performedStartupChecks) {
            // call post session start-up
            performStartupChecks(result); 
        }
        // The flag is per instance and not synchronised, so concurrent first calls on one DAO may
        // both run the checks.
        performedStartupChecks = true;
        return result;
    }

    
    /**
     * Compute the statement timeout from the thread local, or fall back to the default.
     * @return the computed timeout. Will be positive.
     */
    protected int computeStatementTimeoutSecs() {
        Integer statementTimeout = threadLocalStatementTimeoutSecs.get();
        // Zero and negative values are rejected; e.g. 0 or -5 gives 3600 seconds, while 30 stays
        // 30.
        if (statementTimeout == null || statementTimeout.longValue() <= 0L) {
            statementTimeout = Integer.valueOf(DEFAULT_STATEMENT_TIMEOUT_SECS);
        }
        return statementTimeout;
    }
    
    /**
     * Do some checks the first time this DAO obtains a {@link Session}.
     * <P>
     * Called at most once per DAO instance.
     * @param session
     */
    protected void performStartupChecks(Session session) {
        // only override if needed.
    }
    
    /**
     * Parameter list for a SQL Query.
     * <P>
     */
    
    public static class QueryParamList {
        private final List<DaoUtil.QueryParameter<?>> parameters = new ArrayList<>();

        /**
         * add a parameter with an explicit type.
         * @param <P>
         * @param value
         * @param hibernateType
         * @return
         */
        public <P> QueryParamList add(P value, BindableType<P> hibernateType) {
            // Positions are 1-based and follow insertion order: the first add binds ?1, the second
            // ?2.
            parameters.add(new DaoUtil.QueryParameter<>(parameters.size() + 1, value, hibernateType));
            return this;
        }
        
        /**
         * To string.
         * <P>
         * @return
         */
        @Override
        public String toString() {
            // The builder is never filled, so this always prints "QueryParams[]" regardless of
            // contents.
            StringBuilder result = new StringBuilder();
            return "QueryParams[" + result.toString() + "]";
        }

        /**
         * Set the parameters on the query
         * <P>
         * @param query
         */
        public <T> void setParameters(SQLQuery<T> query) {
            // Applied in insertion order, matching the positions assigned when each parameter was
            // added.
            this.parameters.forEach(p -> p.apply(query));
        }
        
        /**
         * add a parameter. Auto-detect its type.
         * <P>
         * @param propertyValue
         */
        public void add(Object propertyValue) {
            // Unlike the typed add, this returns nothing so it cannot be chained.
            parameters.add(new DaoUtil.QueryParameter<>(parameters.size() + 1, propertyValue));              
        }
    }

}
