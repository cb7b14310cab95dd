/*
 * Checks reference counting of pools found by alias. Two lookups of one alias give one pool, each
 * release drops one reference, and the last release removes the alias and makes the pool refuse
 * connections.
 */
package com.albenex.pss.manager.hibernate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The named pool on the test PostgreSQL database: PSS_TEST_DB_HOST (localhost), PSS_TEST_DB_PORT
 * (5432), PSS_TEST_DB_NAME, PSS_TEST_DB_USER and PSS_TEST_DB_PASSWORD (all pss_test).
 */
class ProxoolTest {

	private static String env(String name, String defaultValue) {
		return System.getenv().getOrDefault(name, defaultValue);
	}

	private static Proxool pool(String alias) {
		// The database type is set before each lookup, ahead of the pool being made.
		DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
		return Proxool.findOrCreatePool(alias, env("PSS_TEST_DB_HOST", "localhost"), env("PSS_TEST_DB_PORT", "5432"),
				env("PSS_TEST_DB_NAME", "pss_test"), env("PSS_TEST_DB_USER", "pss_test"), env("PSS_TEST_DB_PASSWORD", "pss_test"), null, 2, 60);
	}

	@Test
	void poolIsSharedByAliasAndClosedByTheLastRelease() throws Exception {
		Proxool first = pool("proxool-test");
		Proxool second = pool("proxool-test");
		// The second lookup adds a reference to the existing pool rather than making a new one.
		assertSame(first, second);

		// Both a pooled and a non-pooled connection must work, and both are closed before the
		// releases.
		try (Connection pooled = first.getConnection(); Connection own = first.createNonPooledConnection()) {
			assertTrue(pooled.isValid(5));
			assertTrue(own.isValid(5));
		}

		first.release();
		assertTrue(second.isReferenced());
		assertSame(second, Proxool.getPool("proxool-test"));

		second.release();
		assertFalse(second.isReferenced());
		assertNull(Proxool.getPool("proxool-test"));
		// Once released for the last time, the pool throws SQLException on a new connection.
		assertThrows(SQLException.class, second::getConnection);
	}
}
