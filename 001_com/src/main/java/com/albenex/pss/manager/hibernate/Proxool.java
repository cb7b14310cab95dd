package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * A named JDBC connection pool, kept in a registry by alias so that Hibernate's
 * {@link ManagedConnectionProvider} can find the pool that a configuration names. The pool itself
 * is HikariCP; it is started on the first connection asked for, so a pool that is only used to
 * build a configuration never connects. Each findOrCreatePool is matched by one release; the last
 * release closes the pool and removes it from the registry.
 */
public class Proxool {
	private static final Log LOG = Log.makeLog();

	/**
	 * Guards the registry and the reference counts and data sources of all pools.
	 */
	private static final Map<String, Proxool> POOLS = new HashMap<>();

	private final String alias;
	private final String jdbcUrl;
	private final String userName;
	private final String password;
	private final int maxConnections;
	private final int maxActiveTimeSecs;
	private HikariDataSource dataSource;
	/**
	 * Counts the findOrCreatePool calls not yet matched by release.
	 */
	private int references;

	private Proxool(String alias, String jdbcUrl, String userName, String password, int maxConnections, int maxActiveTimeSecs) {
		this.alias = alias;
		this.jdbcUrl = jdbcUrl;
		this.userName = userName;
		this.password = password;
		this.maxConnections = maxConnections;
		this.maxActiveTimeSecs = maxActiveTimeSecs;
	}

	/**
	 * Returns the pool registered under the alias, or registers a new one. A non-empty connection
	 * string is used as the JDBC URL as it is, credentials included; otherwise the URL is built for
	 * the current {@link DatabaseType} from host, port and database, and the user name and password
	 * are those given.
	 */
	public static Proxool findOrCreatePool(String alias, String host, String port, String database, String userName,
			String password, String connectionString, int maxConnections, int maxActiveTimeSecs) {
		synchronized (POOLS) {
			Proxool pool = POOLS.get(alias);
			if (pool == null) {
				// A connection string carries its own credentials, as the connection tests use it.
				pool = StringUtil.isEmpty(connectionString)
						? new Proxool(alias, makeJdbcUrl(host, port, database), userName, password, maxConnections, maxActiveTimeSecs)
						: new Proxool(alias, connectionString, null, null, maxConnections, maxActiveTimeSecs);
				POOLS.put(alias, pool);
			}
			// An existing pool is returned as it is. The URL, credentials and limits of a later
			// call under the same alias are ignored.
			pool.references++;
			return pool;
		}
	}

	public static Proxool getPool(String alias) {
		synchronized (POOLS) {
			return POOLS.get(alias);
		}
	}

	static String makeJdbcUrl(String host, String port, String database) {
		switch (DatabaseType.get()) {
		case POSTGRES:
			return "jdbc:postgresql://" + host + ":" + port + "/" + database;
		case SQLSERVER:
			return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + database + ";encrypt=false";
		default:
			throw new Error("Unknown database type " + DatabaseType.get());
		}
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Checked under the registry lock, so the value agrees with concurrent release calls.
	 */
	public boolean isReferenced() {
		synchronized (POOLS) {
			return references > 0;
		}
	}

	public Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	/**
	 * A connection of its own, outside the pool, for a holder that keeps it open indefinitely
	 * (the database mutex); the caller closes it.
	 */
	public Connection createNonPooledConnection() throws SQLException {
		// An empty user name means the credentials are in the URL itself.
		return StringUtil.isEmpty(userName) ? DriverManager.getConnection(jdbcUrl)
				: DriverManager.getConnection(jdbcUrl, userName, password);
	}

	private HikariDataSource getDataSource() throws SQLException {
		synchronized (POOLS) {
			// A released pool is never restarted; a new one needs a new findOrCreatePool.
			if (references <= 0)
				throw new SQLException("Connection pool " + alias + " has been released");
			if (dataSource == null) {
				HikariConfig config = new HikariConfig();
				config.setPoolName(alias);
				config.setJdbcUrl(jdbcUrl);
				if (StringUtil.isNotEmpty(userName)) {
					config.setUsername(userName);
					config.setPassword(password);
				}
				// Zero or negative limits still allow one connection. With no minimum idle count,
				// nothing opens until a connection is asked for.
				config.setMaximumPoolSize(Math.max(1, maxConnections));
				config.setMinimumIdle(0);
				// A connection held longer than this is reported as a possible leak.
				if (maxActiveTimeSecs > 0)
					config.setLeakDetectionThreshold(Math.max(2000L, maxActiveTimeSecs * 1000L));
				dataSource = new HikariDataSource(config);
				// Only the URL is logged, and only when the credentials are kept apart from it.
				LOG.info("Started connection pool %s for %s", alias,
						StringUtil.isEmpty(userName) ? "its connection string" : jdbcUrl);
			}
			return dataSource;
		}
	}

	/**
	 * Drops one reference; the last one closes the pool's connections.
	 */
	public void release() {
		// The pool is closed outside the lock, so closing its connections holds up no other pool.
		HikariDataSource toClose = null;
		synchronized (POOLS) {
			// Releases beyond the reference count do nothing.
			if (references > 0 && --references == 0) {
				// Removes the entry only while it still maps to this pool, not to a newer one
				// under the same alias.
				POOLS.remove(alias, this);
				toClose = dataSource;
				dataSource = null;
			}
		}
		if (toClose != null) {
			toClose.close();
			LOG.info("Closed connection pool %s", alias);
		}
	}
}
