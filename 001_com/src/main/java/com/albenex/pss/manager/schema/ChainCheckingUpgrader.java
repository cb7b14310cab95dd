/*
 * Wraps an upgrader chain and, for each chain query, marks which kind of query is running,
 * delegates, and then insists that the call reached the last upgrader, throwing Error otherwise.
 * startChain sets the kind on every upgrader and clears their end-of-chain flags; endChain
 * compares getLastUpgrader with getEndOfChain. Snapshot, fingerprint and schema calls are passed
 * through unchecked.
 */
package com.albenex.pss.manager.schema;

import java.sql.SQLException;
import java.sql.Types;

import static com.albenex.pss.manager.schema.UpgraderChain.*;

/**
 * Wrapper for Upgrader instances that check that the upgrader chain is intact and correct.
 */
public class ChainCheckingUpgrader implements Upgrader {

  /**
   * Head of the wrapped chain.
   */
  private Upgrader      upgrader;
  /**
   * Kind of the query in progress, kept for endChain's check and its messages.
   */
  private UpgraderChain chain;


  public ChainCheckingUpgrader(final Upgrader upgrader) {
    this.upgrader = upgrader;
  }


  @Override
  public Upgrader getLastUpgrader() {
    return upgrader.getLastUpgrader();
  }


  @Override
  public void setCurrentChain(final UpgraderChain chain, final boolean resetEndOfChainFlag) {
    upgrader.setCurrentChain(chain, resetEndOfChainFlag);
  }


  @Override
  public Upgrader getEndOfChain() {
    return upgrader.getEndOfChain();
  }


  @Override
  public void doPreUpgradeOperations(final Sql sql) throws SQLException {
    startChain(PRE_UPGRADE);
    upgrader.doPreUpgradeOperations(sql);
    // Skipped if the delegated call throws, so that failure surfaces instead of a chain Error.
    endChain();
  }


  @Override
  public String getRenamedColumnName(final Table table, final Column column) {
    startChain(RENAMED_COLUMN);
    // A real column is normally answered by the upgrader that owns it, which stops delegation
    // before the tail; this probe with a column no upgrader should claim runs the whole chain and
    // sets the tail's flag, and its expected UnsupportedOperationException is ignored.
    try {
      upgrader.getRenamedColumnName(table, makeFakeColumn());
    } catch (final UnsupportedOperationException e) {
      // ignore
    }
    // Flags are not reset after the probe, so the end-of-chain check still sees the tail as
    // reached; an UnsupportedOperationException here propagates to the caller.
    final String result = upgrader.getRenamedColumnName(table, column);
    endChain();
    return result;
  }


  @Override
  public String getNewColumnDefault(final Table table, final Column column) {
    startChain(NEW_COLUMN);
    try {
      upgrader.getNewColumnDefault(table, makeFakeColumn());
    } catch (final UnsupportedOperationException e) {
      // ignore
    }
    final String result = upgrader.getNewColumnDefault(table, column);
    endChain();
    return result;
  }


  @Override
  public AlteredColumnType getAlteredColumnType(final Table table, final Column column) {
    startChain(ALTERED_COLUMN_TYPE);
    try {
      upgrader.getAlteredColumnType(table, makeFakeColumn());
    } catch (final UnsupportedOperationException e) {
      // ignore
    }
    final AlteredColumnType result = upgrader.getAlteredColumnType(table, column);
    endChain();
    return result;
  }


  @Override
  public void doPostUpgradeOperations(final Sql sql) throws SQLException {
    startChain(POST_UPGRADE);
    upgrader.doPostUpgradeOperations(sql);
    endChain();
  }


  @Override
  public String[] getNamesOfAddedObjects() {
    startChain(ADDED_OBJECTS);
    final String[] result = upgrader.getNamesOfAddedObjects();
    endChain();
    return result;
  }


  @Override
  public String[] getNamesOfRemovedObjects() {
    startChain(REMOVED_OBJECTS);
    final String[] result = upgrader.getNamesOfRemovedObjects();
    endChain();
    return result;
  }


  @Override
  public String[] getNamesOfRestructuredTables() {
    startChain(RESTRUCTURED_TABLES);
    final String[] result = upgrader.getNamesOfRestructuredTables();
    endChain();
    return result;
  }


  @Override
  public String[] getNamesOfReconstrainedTables() {
    startChain(RECONSTRAINED_TABLES);
    final String[] result = upgrader.getNamesOfReconstrainedTables();
    endChain();
    return result;
  }


  @Override
  public String[] getNamesOfReindexedTables() {
    startChain(REINDEXED_TABLES);
    final String[] result = upgrader.getNamesOfReindexedTables();
    endChain();
    return result;
  }


  @Override
  public String[] getNamesOfRepermissionedObjects() {
    startChain(REPERMISSIONED_OBJECTS);
    final String[] result = upgrader.getNamesOfRepermissionedObjects();
    endChain();
    return result;
  }


  @Override
  public String[] getNamesOfRepopulatedTables() {
    startChain(REPOPULATED_TABLES);
    final String[] result = upgrader.getNamesOfRepopulatedTables();
    endChain();
    return result;
  }


  @Override
  public DatabaseSnapshotUpgrader getNextSnapshot() {
    return upgrader.getNextSnapshot();
  }


  @Override
  public String getTargetFingerprint() {
    return upgrader.getTargetFingerprint();
  }


  private void startChain(final UpgraderChain chain) {
    this.chain = chain;
    upgrader.setCurrentChain(chain, true);
  }


  private void endChain() {
    // Only the default branch exists, so every kind gets the same check: the deepest reached
    // upgrader must be the tail. E.g. in a chain of three, if the second overrides a query without
    // calling super, the third is never flagged and the Error names the second's class.
    switch (chain) {
      default:
        final Upgrader lastUpgrader = upgrader.getLastUpgrader();
        final Upgrader endOfChain = upgrader.getEndOfChain();
        if (lastUpgrader != endOfChain) {
          if (endOfChain == null) {
            // Null means no upgrader was reached at all while checking was on.
            throw new Error("Upgrader chain for " + chain + " is broken - no end of chain");
          }
          throw new Error("Upgrader chain for " + chain + " is broken - end of chain was at "
              + endOfChain.getClass());
        }
        break;
    }
  }


  private Column makeFakeColumn() {
    // Non-nullable integer column whose name is meant to match no upgrader's column.
    return new Column("XXXXXXXXXXXXXXXXXXX", Types.INTEGER, "int", false);
  }


  @Override
  public void setSchema(final Schema oldSchema, final Schema newSchema) {
    upgrader.setSchema(oldSchema, newSchema);
  }
}
