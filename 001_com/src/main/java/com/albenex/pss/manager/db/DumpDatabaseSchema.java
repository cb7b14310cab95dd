/*
 * Writes the Postgres schema checkpoint from PssDatabase to schema-<fingerprint>.sql in
 * src/com/albenex/pss/manager/db under the working directory. It takes no arguments. Any failure
 * is logged in a banner, thrown as an Error, and ends the process with status -1.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.SchemaCheckpoint;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;

import java.io.File;

// Utility for dumping the database schema to a file.
public class DumpDatabaseSchema {
  private static Log LOG = Log.makeLog();

  public static final void main(String... args) {
    LOG.info("Starting in folder: %s", new File(".").getAbsolutePath());

    final Site site = new Site();
    final InitSettings initSettings = new InitSettings(false);

    // Any argument at all shows usage and exits, so this loop body runs at most once.
    for (int i = 0; i < args.length; i++) {
      showUseAndExit();
    }

    try {
      dumpSchema(site, initSettings);
    } catch (Throwable failure) {
      LOG.error(failure, "The schema dump task failed.");
      System.exit(-1);
    }
  }

  private static void showUseAndExit() {
    System.out.println("Use: dumpDatabaseSchema");
    System.exit(-1);
  }

  private static void dumpSchema(Site site, InitSettings initSettings) {
    try {
      // The type is fixed to POSTGRES before the checkpoint is requested.
      DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

      final SchemaCheckpoint checkpoint = PssDatabase.getSchemaCheckpoint();

      final File outputFile = new File(new File("src/com/albenex/pss/manager/db").getAbsoluteFile(),
                                       "schema-" + checkpoint.fingerprint + ".sql");
      LOG.info("Writing schema to file: %s", outputFile);
      try (FileOutputStream fos = new FileOutputStream(outputFile)) {
        checkpoint.writeToFile(fos);
      }
    } catch (Exception e) {
      // The Error thrown by failAndExit escapes to the catch in main, which logs it again and
      // exits with -1.
      LOG.error(e, "failed");
      failAndExit("Failed to re-write output file: " + e.getMessage());
    }

    LOG.info("Fingerprint file created.");
  }

  /**
   * Never returns normally: it formats the message with args, logs it inside a banner and throws
   * it as an Error.
   */
  private static Object failAndExit(String errorMessage, Object... args) {
    final String msg = String.format(errorMessage, args);
    LOG.error(msg);

    LOG.error("################################################################################");
    LOG.error("##");
    LOG.error("## Save database schema failed");
    LOG.error("##");
    LOG.error("## Cause: " + msg);
    LOG.error("##");
    LOG.error("################################################################################");

    // Bail
    throw new Error(msg);
  }
}
