/*
 * Callback that decides, using an open JDBC connection, whether the given schema may be upgraded.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.schema.Schema;

import java.sql.Connection;
import java.sql.SQLException;

public interface UpgradePermissionChecker {

  boolean checkIfUpgradeAllowed(final Connection connection, final Schema schema) throws SQLException;

}
