/*
 * Base for schema upgraders that are linked into a singly linked chain through nextUpgrader, where
 * each query about a pending schema change is answered by walking the chain from this upgrader to
 * the tail. Subclasses report their own part by calling the protected namesOf... helpers, which
 * merge it with what later upgraders report, or override the per-column methods and fall back to
 * super for columns they do not handle. currentChain and endOfChainFlag, pushed down the chain by
 * setCurrentChain, let a caller verify that a call reached the last upgrader. SuspendChainChecking
 * lifts that check while one query consults another. setSchema must run before doesOldColumnExist
 * is used.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;

import java.io.Closeable;
import java.sql.SQLException;

import static com.albenex.pss.manager.schema.UpgraderChain.*;
import static com.albenex.pss.util.ArrayUtil.merge;
import static com.albenex.pss.util.ArrayUtil.removeAll;

public class AbstractUpgrader implements ComposableUpgrader {

  protected static final String[] EMPTY = new String[0];
  /**
   * One dialect instance shared by every upgrader; it decides whether unique nullable columns are
   * reported as reconstrained or as reindexed tables.
   */
  protected static final DaoSqlDialect D = new DaoSqlDialect();
  /**
   * Fingerprint the schema has after this upgrader; getTargetFingerprint reports only the tail's
   * value.
   */
  protected String nextFingerprint;
  /**
   * Following upgrader, or null at the tail; set once through setNextUpgrader.
   */
  protected ComposableUpgrader nextUpgrader;
  /**
   * Kind of query now running, or null when checking is off or suspended; checkChain compares
   * every called method against it.
   */
  private UpgraderChain currentChain;
  /**
   * Set by checkChain when a checked call reaches this upgrader; getEndOfChain reports the deepest
   * upgrader that has it set.
   */
  protected boolean endOfChainFlag;
  /**
   * Set by setSchema for this and every later upgrader.
   */
  protected Schema oldSchema;
  protected Schema newSchema;


  @Override
  public final Upgrader getLastUpgrader() {
    // Recurses to the tail, so the cost grows with the chain's length.
    return nextUpgrader == null ? this : nextUpgrader.getLastUpgrader();
  }


  @Override
  public final void setCurrentChain(final UpgraderChain chain, final boolean resetEndOfChainFlag) {
    // The chain value and the optional flag reset are pushed to every later upgrader, so one call
    // on the head configures the whole chain.
    currentChain = chain;
    if (resetEndOfChainFlag) {
      endOfChainFlag = false;
    }
    if (nextUpgrader != null) {
      nextUpgrader.setCurrentChain(chain, resetEndOfChainFlag);
    }
  }


  @Override
  public Upgrader getEndOfChain() {
    // Deeper upgraders are asked first, so the result is the last upgrader reached during the
    // checked call; e.g. if only the first two of three set the flag, the second is returned.
    if (nextUpgrader != null) {
      final Upgrader endOfChain = nextUpgrader.getEndOfChain();
      if (endOfChain != null) {
        return endOfChain;
      }
    }
    if (endOfChainFlag) {
      return this;
    }
    // Null means no upgrader from here on was reached while checking was on.
    return null;
  }


  /**
   * Returns the next snapshot, or null if there is none.
   */
  @Override
  public DatabaseSnapshotUpgrader getNextSnapshot() {
    if (nextUpgrader != null) {
      return nextUpgrader.getNextSnapshot();
    }
    return null;
  }


  /**
   * Returns the fingerprint of the schema after the upgrades.
   */
  @Override
  public String getTargetFingerprint() {
    if (nextUpgrader != null) {
      return nextUpgrader.getTargetFingerprint();
    }
    return nextFingerprint;
  }


  /**
   * Append an upgrader to this one.
   */
  @Override
  public void setNextUpgrader(final ComposableUpgrader upgrader) {
    // Checked only when assertions are enabled; with them off, a second call drops the previously
    // linked upgraders from the chain.
    assert nextUpgrader == null;
    nextUpgrader = upgrader;
  }


  @Override
  public void setNextFingerprint(final String fingerprint) {
    nextFingerprint = fingerprint;
  }


  // ---------------------------------------------------------------------------------
  // Upgrader interface - chain methods
  // ---------------------------------------------------------------------------------


  @Override
  public void doPostUpgradeOperations(final Sql sql) throws SQLException {
    // The base behaviour only records that this upgrader was reached and passes the call on; an
    // override that skips super stops the chain, and the end-of-chain check then fails.
    checkChain(POST_UPGRADE);
    if (nextUpgrader != null) {
      nextUpgrader.doPostUpgradeOperations(sql);
    }
  }


  @Override
  public void doPreUpgradeOperations(final Sql sql) throws SQLException {
    checkChain(PRE_UPGRADE);
    if (nextUpgrader != null) {
      nextUpgrader.doPreUpgradeOperations(sql);
    }
  }


  /**
   * Return an array of names of added tables and views.
   */
  @Override
  public String[] getNamesOfAddedObjects() {
    checkChain(ADDED_OBJECTS);
    if (nextUpgrader != null) {
      return nextUpgrader.getNamesOfAddedObjects();
    }
    return EMPTY;
  }


  /**
   * Helper for subclasses: their own added names, minus any that a later upgrader removes, merged
   * with the names later upgraders add; e.g. own {A,B}, a later upgrader removes {B} and adds {C},
   * giving A and C.
   */
  protected String[] namesOfAddedObjects(final String... names) {
    checkChain(ADDED_OBJECTS);
    if (nextUpgrader != null) {
      // Fetched before suspending, so this nested call is still checked against ADDED_OBJECTS.
      final String[] next = nextUpgrader.getNamesOfAddedObjects();
      // The removed-objects query belongs to another kind of chain, so checking is switched off
      // for this and later upgraders until the block closes and restores it.
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return merge(next, removeAll(names, nextUpgrader.getNamesOfRemovedObjects()));
      }
    }
    return names;
  }


  @Override
  public String[] getNamesOfReconstrainedTables() {
    checkChain(RECONSTRAINED_TABLES);
    // When the dialect does not use indices for unique nullable columns, tables whose unique
    // nullable columns changed are reported here; otherwise getNamesOfReindexedTables reports
    // them. The base hook returns an empty, non-null array, so only an override returning null
    // skips this branch.
    if (!D.useIndicesForUniqueNullableColumns()) {
      final String[] uniqueNullableChangeTables = getNamesOfUniqueNullableChangedTables();
      if (uniqueNullableChangeTables != null) {
        return namesOfReconstrainedTables(uniqueNullableChangeTables);
      }
    }
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfReconstrainedTables();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        // Tables that this or a later upgrader reports as added are taken out of the later
        // upgraders' list.
        return removeAll(next, getNamesOfAddedObjects());
      }
    }
    return EMPTY;
  }


  /**
   * Helper for subclasses: later upgraders' names minus everything added from this upgrader on,
   * merged with this upgrader's names minus those a later upgrader removes.
   */
  protected String[] namesOfReconstrainedTables(final String... names) {
    checkChain(RECONSTRAINED_TABLES);
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfReconstrainedTables();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return merge(removeAll(next, getNamesOfAddedObjects()), removeAll(names, nextUpgrader.getNamesOfRemovedObjects()));
      }
    }
    return names;
  }


  @Override
  public String[] getNamesOfRepopulatedTables() {
    checkChain(REPOPULATED_TABLES);
    if (nextUpgrader != null) {
      return nextUpgrader.getNamesOfRepopulatedTables();
    }
    return EMPTY;
  }


  /**
   * Unlike the other helpers, repopulated names are merged without filtering out added or removed
   * objects.
   */
  protected String[] namesOfRepopulatedTables(final String... names) {
    checkChain(REPOPULATED_TABLES);
    if (nextUpgrader != null) {
      return merge(nextUpgrader.getNamesOfRepopulatedTables(), names);
    }
    return names;
  }


  /**
   * Hook for subclasses naming tables whose unique nullable columns changed; returning null makes
   * both the reconstrained and the reindexed query skip their own-name step.
   */
  public String[] getNamesOfUniqueNullableChangedTables() {
    return EMPTY;
  }


  @Override
  public String[] getNamesOfReindexedTables() {
    checkChain(REINDEXED_TABLES);
    // Mirror of getNamesOfReconstrainedTables: this branch is taken only when the dialect uses
    // indices for unique nullable columns.
    if (D.useIndicesForUniqueNullableColumns()) {
      final String[] uniqueNullableChangeTables = getNamesOfUniqueNullableChangedTables();
      if (uniqueNullableChangeTables != null) {
        return namesOfReindexedTables(uniqueNullableChangeTables);
      }
    }
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfReindexedTables();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return removeAll(next, getNamesOfAddedObjects());
      }
    }
    return EMPTY;
  }


  protected String[] namesOfReindexedTables(final String... names) {
    checkChain(REINDEXED_TABLES);
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfReindexedTables();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return merge(removeAll(next, getNamesOfAddedObjects()), removeAll(names, nextUpgrader.getNamesOfRemovedObjects()));
      }
    }
    return names;
  }


  /**
   * Return an array of names of removed tables and views.
   */
  @Override
  public String[] getNamesOfRemovedObjects() {
    checkChain(REMOVED_OBJECTS);
    if (nextUpgrader != null) {
      return nextUpgrader.getNamesOfRemovedObjects();
    }
    return EMPTY;
  }


  /**
   * Helper for subclasses: merges this upgrader's removed names with those of later upgraders,
   * with no filtering.
   */
  protected String[] namesOfRemovedObjects(final String... names) {
    checkChain(REMOVED_OBJECTS);
    if (nextUpgrader != null) {
      return merge(nextUpgrader.getNamesOfRemovedObjects(), names);
    }
    return names;
  }


  /**
   * Return an array of names of tables and views which need to have their permissions reset.
   */
  @Override
  public String[] getNamesOfRepermissionedObjects() {
    checkChain(REPERMISSIONED_OBJECTS);
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfRepermissionedObjects();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return removeAll(next, getNamesOfAddedObjects());
      }
    }
    return EMPTY;
  }


  protected String[] namesOfRepermissionedObjects(final String... names) {
    checkChain(REPERMISSIONED_OBJECTS);
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfRepermissionedObjects();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return merge(removeAll(next, getNamesOfAddedObjects()), removeAll(names, nextUpgrader.getNamesOfRemovedObjects()));
      }
    }
    return names;
  }


  /**
   * Return a String array of names of tables whose structure has changed.
   */
  @Override
  public String[] getNamesOfRestructuredTables() {
    checkChain(RESTRUCTURED_TABLES);
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfRestructuredTables();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return removeAll(next, getNamesOfAddedObjects());
      }
    }
    return EMPTY;
  }


  protected String[] namesOfRestructuredTables(final String... names) {
    checkChain(RESTRUCTURED_TABLES);
    if (nextUpgrader != null) {
      final String[] next = nextUpgrader.getNamesOfRestructuredTables();
      try (SuspendChainChecking suspendChecking = new SuspendChainChecking()) {
        return merge(removeAll(next, getNamesOfAddedObjects()), removeAll(names, nextUpgrader.getNamesOfRemovedObjects()));
      }
    }
    return names;
  }


  /**
   * Return the default value for a new column, or throw UnsupportedOperationException if there are no
   * handlers for this type of change.
   */
  @Override
  public String getNewColumnDefault(final Table table, final Column column) {
    // Subclasses answer for their own columns and call super otherwise; reaching the tail with no
    // answer throws, which ChainCheckingUpgrader's probe calls expect and ignore.
    checkChain(NEW_COLUMN);
    if (nextUpgrader != null) {
      return nextUpgrader.getNewColumnDefault(table, column);
    }
    throw new UnsupportedOperationException("No definition for new column: table=" + table + ", column=" + column);
  }


  /**
   * Return the column name, or throw UnsupportedOperationException if there are no handlers for this type
   * of change.
   */
  @Override
  public String getRenamedColumnName(final Table table, final Column column) {
    checkChain(RENAMED_COLUMN);
    if (nextUpgrader != null) {
      return nextUpgrader.getRenamedColumnName(table, column);
    }
    throw new UnsupportedOperationException("No definition for renamed column: table=" + table + ", column="
        + column);
  }


  /**
   * Return descriptive information about the column type change for the specified column, or throw
   * UnsupportedOperationException if there is no such information.
   */
  @Override
  public AlteredColumnType getAlteredColumnType(final Table table, final Column column) {
    checkChain(ALTERED_COLUMN_TYPE);
    if (nextUpgrader != null) {
      return nextUpgrader.getAlteredColumnType(table, column);
    }
    throw new UnsupportedOperationException("No definition for altered column type: table=" + table + ", column="
        + column);
  }


  /**
   * Does nothing while no chain is set; otherwise a query of a different kind throws Error, and a
   * matching call marks this upgrader as reached.
   */
  private void checkChain(final UpgraderChain calledChain) {
    if (currentChain != null) {
      if (currentChain != calledChain) {
        throw new Error("Incorrect chaining of upgraders; expected " + currentChain + " but " + calledChain
            + " was called in " + getClass().getName());
      }
      endOfChainFlag = true;
    }
  }


  /**
   * Try-with-resources guard: clears currentChain on the enclosing upgrader and every later one,
   * keeping their end-of-chain flags, and puts the saved chain back on close.
   */
  private class SuspendChainChecking implements Closeable {

    UpgraderChain suspendedChain;


    SuspendChainChecking() {
      suspendedChain = currentChain;
      if (suspendedChain != null) {
        // Changed only when a chain is active, so close has nothing to restore otherwise.
        setCurrentChain(null, false);
      }
    }


    @Override
    public void close() {
      if (suspendedChain != null) {
        setCurrentChain(suspendedChain, false);
      }
    }
  }


  @Override
  public void setSchema(final Schema oldSchema, final Schema newSchema) {
    this.oldSchema = oldSchema;
    this.newSchema = newSchema;
    // Both schema references are handed to every later upgrader.
    if (nextUpgrader != null) {
      nextUpgrader.setSchema(oldSchema, newSchema);
    }
  }


  /**
   * Needs setSchema to have run, since oldSchema is dereferenced directly; returns false when
   * either the table or the column is absent from the old schema.
   */
  protected boolean doesOldColumnExist(final String table, final String column) {
    final Table oldTable = oldSchema.getTables().get(table);
    if (oldTable == null) {
      return false;
    }
    final Column oldColumn = oldTable.getColumns().get(column);
    if (oldColumn == null) {
      return false;
    }
    return true;
  }
}
