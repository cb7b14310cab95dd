/*
 * Holds a schema fingerprint plus lists of DDL statements for PostgreSQL and SQL Server, and
 * writes or reads them as UTF-8 text split into sections by "==== NAME" divider lines. writeToFile
 * emits the sections FINGERPRINT, POSTGRES, SQLSERVER and END in that order, ending each statement
 * with ";". parseFromFile reads the same layout back, dropping statements that begin with SET.
 * getDdl then picks the list for the current database type.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SchemaCheckpoint {

  /**
   * Prefix of a section header line; the rest of the line must be exactly the name of a Section
   * constant.
   */
  private static final String DIVIDER = "==== ";

  private static final String COMMENT = "--";

  private enum Section {
    FINGERPRINT,
    POSTGRES,
    SQLSERVER,
    END;
  }

  public final String fingerprint;
  public final List<String> sqlServerDdl;
  public final List<String> postgresDdl;

  public SchemaCheckpoint(final String fingerprint,
                          final List<String> sqlServerDdl,
                          final List<String> postgresDdl) {
    this.fingerprint = fingerprint;
    this.sqlServerDdl = sqlServerDdl;
    this.postgresDdl = postgresDdl;
  }

  /**
   * Returns the list that matches DatabaseType.get(); a value other than POSTGRES or SQLSERVER
   * falls through to the error below.
   */
  public List<String> getDdl() {
    switch (DatabaseType.get()) {
      case POSTGRES:
        return postgresDdl;
      case SQLSERVER:
        return sqlServerDdl;
    }
    throw new IncompatibleClassChangeError();
  }

  public void writeToFile(final OutputStream os) throws IOException {

    final OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

    osw.write(DIVIDER + Section.FINGERPRINT + "\n");
    osw.write(fingerprint + "\n");

    osw.write(DIVIDER + Section.POSTGRES + "\n");
    for (final String l : postgresDdl) {
      osw.write(l + ";\n");
    }

    osw.write(DIVIDER + Section.SQLSERVER + "\n");
    for (final String l : sqlServerDdl) {
      osw.write(l + ";\n");
    }

    osw.write(DIVIDER + Section.END + "\n");

    osw.flush();
  }

  /**
   * Lines are collected until one ends with ";", which is stripped, and each earlier line of the
   * statement keeps a "\n" after it. So "CREATE TABLE t (" followed by "id int);" yields "CREATE
   * TABLE t (\nid int)". Blank lines and lines starting with "--" are skipped everywhere.
   */
  public static SchemaCheckpoint parseFromFile(final InputStream is) throws IOException {

    String fingerprint = null;
    final List<String> sqlDdl = new ArrayList<>();
    final List<String> postgresDdl = new ArrayList<>();

    try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
      String line;
      final StringBuilder statement = new StringBuilder();
      List<String> ddl = postgresDdl;
      // Lines that come before any divider count as PostgreSQL DDL.
      Section section = Section.POSTGRES;
      while ((line = reader.readLine()) != null) {
        if (StringUtil.isEmpty(line) || line.startsWith(COMMENT)) continue;
        if (line.startsWith(DIVIDER)) {
          final String sectionName = line.substring(DIVIDER.length());
          // Section.valueOf throws IllegalArgumentException for a name that is not a Section
          // constant, including one with trailing spaces.
          section = Section.valueOf(sectionName);
          ddl = switch (section) {
            case POSTGRES -> postgresDdl;
            case SQLSERVER -> sqlDdl;
            default -> null;
          };
          // Any unfinished statement text is thrown away at each divider.
          statement.setLength(0);
          continue;
        }
        switch (section) {
          case FINGERPRINT:
            fingerprint = line;
            break;
          case POSTGRES:
          case SQLSERVER:
            final boolean endOfStatement = line.endsWith(";");
            if (endOfStatement) {
              statement.append(line, 0, line.length() - 1);
            } else {
              statement.append(line).append('\n');
            }
            if (endOfStatement) {
              final String str = statement.toString();
              if (!str.startsWith("SET")) ddl.add(str);
              statement.setLength(0);
            }
        }
      }
      return new SchemaCheckpoint(fingerprint, sqlDdl, postgresDdl);
    }
  }

}
