/*
 * Contract for a database-held application lock, with acquire, release and a keep-alive statement.
 */
package com.albenex.pss.manager.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DatabaseMutex {
  int tryAcquire() throws SQLException;

  void release() throws SQLException;

  PreparedStatement getKeepAliveStatement(int readIntervalSeconds) throws SQLException;

  boolean isKeepAliveStatementBlocking();
}
