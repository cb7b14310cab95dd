/*
 * Opens connections to an in-memory H2 database named user_import_db and logs the product name on
 * success. Failures are logged and produce a null result instead of an exception, so each caller
 * must treat null as running without SQL.
 */
package com.albenex.pss.user.importer.tool.util.db;

import com.albenex.pss.user.importer.tool.util.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {

    private static final Log LOG = Log.makeLog();
    private static final String H2_CONNECTION ="jdbc:h2:mem:user_import_db;" + "IFEXISTS=FALSE;";

    private ConnectionManager() {}

    public static Connection getConnection() {
        try {
            LOG.info("Connecting to the database...");
            // IFEXISTS=FALSE lets H2 create the database on first connect instead of refusing
            // because it does not exist yet.
            Connection connection = DriverManager.getConnection(H2_CONNECTION);
            LOG.info("Connection established to '" + connection.getMetaData().getDatabaseProductName() + "' database.");

            return connection;
        } catch (SQLException e) {
            LOG.error("Failed to create the database connection. " + e.getMessage());
            LOG.trace(e, e.getMessage());
        } catch (IllegalArgumentException e) {
            LOG.error(e.getMessage());
        }

        LOG.warn("User Import Tool will ignore the SQL connection.");
        return null;
    }

}
