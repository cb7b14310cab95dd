/*
 * Looks the pool up again on every getConnection instead of holding it, so configure must run
 * before the first request. A pool whose last reference was released after configuration then
 * fails with an SQLException, not a stale pool. Connections are returned by closing them.
 */
package com.albenex.pss.manager.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.spi.Configurable;

/**
 * Hands Hibernate the connections of the {@link Proxool} pool that the configuration names in
 * "hibernate.proxool.pool_alias". The pool belongs to its creator: closing a session factory
 * leaves it open.
 */
public class ManagedConnectionProvider implements ConnectionProvider, Configurable {
	private static final long serialVersionUID = 1L;

	public static final String POOL_ALIAS = "hibernate.proxool.pool_alias";

	private String alias;

	@Override
	public void configure(Map<String, Object> configurationValues) {
		// A missing alias stops configuration here instead of failing at the first connection; a
		// non-String value fails the cast.
		alias = (String) configurationValues.get(POOL_ALIAS);
		if (alias == null)
			throw new HibernateException("No connection pool named in " + POOL_ALIAS);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Proxool.getPool gives null once the last release has removed the pool from its registry.
		Proxool pool = Proxool.getPool(alias);
		if (pool == null)
			throw new SQLException("No connection pool " + alias);
		return pool.getConnection();
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		// Hibernate is told not to give back and reacquire connections between statements.
		return false;
	}

	@Override
	public boolean isUnwrappableAs(Class<?> unwrapType) {
		return unwrapType.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		if (unwrapType.isInstance(this))
			return unwrapType.cast(this);
		throw new HibernateException("Cannot unwrap to " + unwrapType);
	}
}
