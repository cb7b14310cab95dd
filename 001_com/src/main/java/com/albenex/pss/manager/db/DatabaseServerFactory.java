/*
 * Builds the PssDatabaseServer for the database type in InitSettings and initialises it with
 * loadDataPath. As a side effect it sets the process-wide DatabaseType before anything else. Under
 * JUnit, only the first call starts a server; later calls return a new server object without
 * initialising it.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.util.OsUtil;

import java.io.IOException;

public class DatabaseServerFactory {
  // Ensure that we only start the database server once during testing.
  private static boolean unitTest_startedDbServer = false;

  public PssDatabaseServer initialiseDatabaseServer(Site site,
                                                    InitSettings initSettings,
                                                    Filesystem filesystem,
                                                    String loadDataPath) throws PssDbInitException,
                                                                         VersionUpgradeRequiredException,
                                                                         VersionUpgradeFailed,
                                                                         IOException {
    DatabaseType.setDatabaseType(initSettings.getDbType());
    final PssDatabaseServer dbServer;
    // Any type other than POSTGRES or SQLSERVER ends with an Error.
    switch (DatabaseType.get()) {
      case POSTGRES:
        dbServer = new PssPostgresDatabaseServer(site, initSettings, filesystem.getPostgresDatabaseDir());
        break;
      case SQLSERVER:
        dbServer = new PssSqlServerDatabaseServer(initSettings, filesystem.getSqlServerDatabaseDir());
        break;
      default:
        throw new Error("Unknown database type " + DatabaseType.get());
    }

    // We only start the database server once during testing.
    if (OsUtil.RUNNING_IN_JUNIT && unitTest_startedDbServer) {
      return dbServer;
    }

    // Under JUnit this point is reached once. The server started here is stopped by a shutdown
    // hook when the JVM exits.
    dbServer.initialise(loadDataPath);

    if (OsUtil.RUNNING_IN_JUNIT) {
      unitTest_startedDbServer = true;
      final PssDatabaseServer server = dbServer;
      Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stopServer()));
    }

    return dbServer;
  }
}
