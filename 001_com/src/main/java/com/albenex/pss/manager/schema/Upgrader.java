/*
 * Contract for one schema upgrade step. It receives the source and target schemas, runs SQL before
 * and after the upgrade, and answers per-column questions such as a column's new name. It also
 * lists the names of objects each kind of change touches. Table.renameColumn relies on
 * getRenamedColumnName returning a non-null name.
 */
package com.albenex.pss.manager.schema;

import java.sql.SQLException;

public interface Upgrader {
    public Upgrader getLastUpgrader();

    public void setSchema(Schema fromSchema, Schema toSchema);

    public void setCurrentChain(UpgraderChain chain, boolean current);

    public Upgrader getEndOfChain();

    public void doPreUpgradeOperations(Sql sql) throws SQLException;

    public String getRenamedColumnName(Table table, Column column);

    public String getNewColumnDefault(Table table, Column column);

    public AlteredColumnType getAlteredColumnType(Table table, Column column);

    public void doPostUpgradeOperations(Sql sql) throws SQLException;

    public String[] getNamesOfAddedObjects();

    public String[] getNamesOfRemovedObjects();

    public String[] getNamesOfRestructuredTables();

    public String[] getNamesOfReconstrainedTables();

    public String[] getNamesOfReindexedTables();

    public String[] getNamesOfRepermissionedObjects();

    public String[] getNamesOfRepopulatedTables();

    public String getTargetFingerprint();

    public DatabaseSnapshotUpgrader getNextSnapshot();
}
