/*
 * Each factory builds the NativeQuery and hands it to the private constructor. The constructor
 * sets the timeout and then passes the half-built SQLQuery to the parameter list, so the setters
 * must already work at that point. The other setters forward to the wrapped query and return this
 * for chaining. list, uniqueResult, scroll and executeUpdate run it.
 */
package com.albenex.pss.manager.hibernate;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.BindableType;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.BasicTypeReference;

/**
 * A native SQL query on a session, with its parameters and result mapping. The result class decides
 * how rows are returned: a mapped entity gives entities, a basic type (Long, Integer, String...)
 * gives the single column, and any other class is built from each row by its constructor, which
 * takes the selected columns in order.
 */
public class SQLQuery<T> {

	private final Session session;
	private final NativeQuery<T> query;

	private SQLQuery(Session session, NativeQuery<T> query, Integer timeoutSecs, BaseDAO.QueryParamList params) {
		this.session = session;
		this.query = query;
		// Null leaves the timeout unset.
		if (timeoutSecs != null)
			query.setTimeout(timeoutSecs);
		if (params != null)
			params.setParameters(this);
	}

	@SuppressWarnings("unchecked")
	public static SQLQuery<?> createSQLQuery(Session session, Integer timeoutSecs, String sql, BaseDAO.QueryParamList params) {
		// With no result mapping, Hibernate returns an Object per row for one column and an
		// Object[] for several.
		return new SQLQuery<>(session, (NativeQuery<Object>) session.createNativeQuery(sql), timeoutSecs, params);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public static <R> SQLQuery<R> createSQLQuery(Session session, Integer timeoutSecs, String sql, BaseDAO.QueryParamList params,
			Class<R> resultClass) {
		NativeQuery<R> query;
		if (resultClass == null) {
			query = (NativeQuery<R>) session.createNativeQuery(sql);
		} else if (isEntity(session, resultClass) || isBasicType(session, resultClass)) {
			query = session.createNativeQuery(sql, resultClass);
		} else {
			// The constructor is chosen once, when the query is built, and handed to the
			// transformer for every row.
			query = session.createNativeQuery(sql).setTupleTransformer(new TupleConstructorTransformer<>(rowConstructor(resultClass)));
		}
		return new SQLQuery<>(session, query, timeoutSecs, params);
	}

	/**
	 * The entity's columns are those of the table alias in the select, e.g. "select {v.*} from
	 * video_file v" with alias "v".
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static <R> SQLQuery<R> createSQLQuery(Session session, Integer timeoutSecs, String sql, BaseDAO.QueryParamList params,
			Class<R> resultClass, String tableAlias) {
		// The SQL must use the same alias that is passed here, or the entity's columns are not
		// found.
		return new SQLQuery<>(session, (NativeQuery<R>) session.createNativeQuery(sql).addEntity(tableAlias, resultClass), timeoutSecs, params);
	}

	private static boolean isEntity(Session session, Class<?> type) {
		// findEntityDescriptor returns null for a class that is not mapped.
		return ((SessionImplementor) session).getFactory().getMappingMetamodel().findEntityDescriptor(type) != null;
	}

	private static boolean isBasicType(Session session, Class<?> type) {
		// Null when Hibernate has no basic type for the Java class.
		return ((SessionImplementor) session).getFactory().getTypeConfiguration().getBasicTypeForJavaType(type) != null;
	}

	/**
	 * The constructor with the most parameters; row classes normally declare just one.
	 */
	@SuppressWarnings("unchecked")
	private static <R> Constructor<R> rowConstructor(Class<R> rowClass) {
		Constructor<R> best = null;
		for (Constructor<?> c : rowClass.getDeclaredConstructors()) {
			// A tie keeps the constructor met first, and getDeclaredConstructors gives no set
			// order, so a class with two constructors of the same arity may get either.
			if (best == null || c.getParameterCount() > best.getParameterCount())
				best = (Constructor<R>) c;
		}
		// Only an interface, array or primitive class declares no constructors.
		if (best == null)
			throw new IllegalArgumentException(rowClass + " has no constructor to build rows with");
		// Lets private or package-private row classes and constructors be called; the module
		// system can still refuse this.
		best.setAccessible(true);
		return best;
	}

	public Session getSession() {
		return session;
	}

	@SuppressWarnings("unchecked")
	public SQLQuery<T> addEntity(String tableAlias, Class<?> entityClass) {
		query.addEntity(tableAlias, entityClass);
		return this;
	}

	public SQLQuery<T> addJoin(String tableAlias, String path) {
		query.addJoin(tableAlias, path);
		return this;
	}

	public SQLQuery<T> addScalar(String columnAlias) {
		query.addScalar(columnAlias);
		return this;
	}

	public SQLQuery<T> addScalar(String columnAlias, BasicTypeReference<?> type) {
		query.addScalar(columnAlias, type);
		return this;
	}

	@SuppressWarnings("unchecked")
	public SQLQuery<T> addSynchronizedEntityClass(Class<?> entityClass) {
		// Declares the entity's table as touched by this SQL, which Hibernate uses to decide what
		// to flush before the query runs.
		query.addSynchronizedEntityClass(entityClass);
		return this;
	}

	public <P> SQLQuery<T> setParameter(String name, P value, BindableType<P> type) {
		query.setParameter(name, value, type);
		return this;
	}

	public SQLQuery<T> setParameter(int position, Object value) {
		query.setParameter(position, value);
		return this;
	}

	public <P> SQLQuery<T> setParameter(int position, P value, BindableType<P> type) {
		query.setParameter(position, value, type);
		return this;
	}

	public <P> SQLQuery<T> setParameterList(String name, Collection<? extends P> values, BindableType<P> type) {
		query.setParameterList(name, values, type);
		return this;
	}

	public <P> SQLQuery<T> setParameterList(int position, Collection<? extends P> values, BindableType<P> type) {
		query.setParameterList(position, values, type);
		return this;
	}

	public SQLQuery<T> setFetchSize(int fetchSize) {
		query.setFetchSize(fetchSize);
		return this;
	}

	public SQLQuery<T> setFirstResult(int firstResult) {
		query.setFirstResult(firstResult);
		return this;
	}

	/**
	 * Null leaves the number of rows unlimited.
	 */
	public SQLQuery<T> setMaxResults(Integer maxResults) {
		if (maxResults != null)
			query.setMaxResults(maxResults);
		return this;
	}

	public List<T> list() {
		return query.list();
	}

	public T uniqueResult() {
		// Null when there is no row; more than one row throws.
		return query.uniqueResult();
	}

	public ScrollableResults<T> scroll(ScrollMode scrollMode) {
		// The caller closes the returned results, which keep the JDBC result set open.
		return query.scroll(scrollMode);
	}

	public int executeUpdate() {
		return query.executeUpdate();
	}
}
