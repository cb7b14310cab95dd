/*
 * Computes, at construction, the full difference between an old and a new schema model and turns
 * it into ordered DDL. Every find* pass fills change sets keyed by old-schema tables, reparenting
 * new-side objects onto old-side owners, while the Upgrader supplies column renames, type
 * conversions, repopulated tables and the expected change lists. check() compares those expected
 * names with what was found; print() and generateDdl() render the statements; apply() executes
 * them on a connection. apply() first rewrites the change sets with forced rebuilds and early
 * constraint drops, then runs drops, column changes and additions, deferring to a second batch
 * whatever must wait for repopulated data.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiSet;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The change sets are filled once in the constructor and later edited in place by apply(), so
 * getters and check() report whatever state the object holds when they are called.
 */
public class SchemaDiff {
    private static final Log LOG = Log.makeLog();

    private Schema oldSchema;
    private Schema newSchema;
    private Upgrader upgrader;
    /**
     * Tables found only in the new schema, reparented onto the old schema (addedTables), or only
     * in the old one (removedTables); both are assigned by findSchemaTableDiffs.
     */
    private Set<Table> addedTables;
    private Set<Table> removedTables;
    /**
     * These tables will be repopulated during the upgrade. This has two consequences:
     *  - Any primary/unique/index must be created after upgrade, not before.
     *  - Keys to all foreign tables can be safely dropped before upgrade.
     */
    private Set<Table> repopulatingTables;

    /**
     * Column-level changes, each keyed by the old-schema table; a renamed column is recorded under
     * its old column, and any nullability change for it is keyed by that old column too.
     */
    private MultiSet<Table, Column> addedTableColumns = new MultiSet<Table, Column>();
    private MultiSet<Table, Column> removedTableColumns  = new MultiSet<Table, Column>();
    private MultiSet<Table, Column> tableColumnsWithSetNotNull = new MultiSet<Table, Column>();
    private MultiSet<Table, Column> tableColumnsWithDropNotNull = new MultiSet<Table, Column>();
    private MultiSet<Table, Column> tableColumnsWithNewName = new MultiSet<Table, Column>();
    /**
     * One entry per column whose type name changed; findColumnDiffs asserts that no equal entry is
     * added twice.
     */
    private Set<AlteredColumnType> alteredTableColumnTypes = new HashSet<AlteredColumnType>();

    private MultiSet<Table, Unique> addedTableUniqueConstraints = new MultiSet<Table, Unique>();
    private MultiSet<Table, Unique> removedTableUniqueConstraints = new MultiSet<Table, Unique>();

    /**
     * A changed primary key appears in both of these, so it is dropped and then added with the new
     * definition.
     */
    private Map<Table, PrimaryKey> addedPrimaryKeys = new HashMap<Table, PrimaryKey>();
    private Set<Table> tablesWithDroppedPrimaryKeys = new HashSet<Table>();

    private MultiSet<Table, ForeignKey> addedTableFkConstraints = new MultiSet<Table, ForeignKey>();
    private MultiSet<Table, ForeignKey> removedTableFkConstraints = new MultiSet<Table, ForeignKey>();

    /**
     * Indexes carry their own table, so they need no table key; added ones are attached to the old
     * table.
     */
    private Set<Index> addedTableIndexes = new HashSet<Index>();
    private Set<Index> removedTableIndexes = new HashSet<Index>();

    private Set<TableGrant> addedTableGrants = new HashSet<TableGrant>();
    private Set<TableGrant> removedTableGrants = new HashSet<TableGrant>();

    /**
     * Assigned in findSchemaViewDiffs; a view whose definition changed sits in both sets and is
     * therefore dropped and recreated.
     */
    private Set<View> addedViews;
    private Set<View> removedViews;

    private Set<ViewGrant> addedViewGrants = new HashSet<ViewGrant>();
    private Set<ViewGrant> removedViewGrants = new HashSet<ViewGrant>();

    /**
     * alteredSequences holds the new-schema sequence whenever its parameters differ; check()
     * rejects any such change.
     */
    private Set<Sequence> addedSequences;
    private Set<Sequence> removedSequences;
    private Set<Sequence> alteredSequences = new HashSet<Sequence>();

    private Set<SequenceGrant> addedSequenceGrants = new HashSet<SequenceGrant>();
    private Set<SequenceGrant> removedSequenceGrants = new HashSet<SequenceGrant>();

    /**
     * Set by findSchemaGrantDiffs through plain set subtraction, so a grant is either added or
     * removed, never modified.
     */
    private Set<SchemaGrant> addedSchemaGrants;
    private Set<SchemaGrant> removedSchemaGrants;

    public SchemaDiff(Schema oldSchema, Schema newSchema, Upgrader upgrader) {
        this.oldSchema = oldSchema;
        this.newSchema = newSchema;
        // The given upgrader is wrapped, and setSchema must run before findSchemaDiffs because the
        // diff passes ask it for column renames, type changes and repopulated tables.
        this.upgrader = new ChainCheckingUpgrader(upgrader);
        this.upgrader.setSchema(oldSchema, newSchema);

        // The diff runs here, once; the public methods only read or rewrite the sets it fills.
        findSchemaDiffs();
    }

    /**
     * Returns a read-only view of the live set, which apply() can still grow or shrink through
     * makeForcedDependencyChanges and preUpgradeConstraintDrop.
     */
    public Set<Index> getAddedTableIndexes() {
        return Collections.unmodifiableSet(addedTableIndexes);
    }

    public Set<Index> getRemovedTableIndexes() {
        return Collections.unmodifiableSet(removedTableIndexes);
    }

    /**
     * Object-level passes run first and repopulated tables are resolved last; none of the earlier
     * passes reads repopulatingTables.
     */
    private void findSchemaDiffs() {
        findSchemaTableDiffs();
        findSchemaViewDiffs();
        findSchemaSequenceDiffs();
        findSchemaGrantDiffs();

        findRepopulatingTables();
    }

    /**
     * Tables are matched between schemas through CollectionUtil.intersection; each retained table
     * is later paired with the new-schema table of the same name.
     */
    private void findSchemaTableDiffs() {
        Collection<Table> oldTables = oldSchema.tables.values();
        Collection<Table> newTables = newSchema.tables.values();
        Set<Table> retainedTables = CollectionUtil.intersection(oldTables, newTables);
        removedTables = CollectionUtil.subtract(oldTables, retainedTables);
        addedTables = Table.reparent(
                CollectionUtil.subtract(newTables, retainedTables), oldSchema);

        // Only tables present in both schemas are compared member by member; added and removed
        // tables are handled whole.
        for (Table oldTable : retainedTables) {
            findTableDiffs(oldTable);
        }
    }

    private void findTableDiffs(Table oldTable) {
        Table newTable = newSchema.tables.get(oldTable.name);
        findTableColumnDiffs(oldTable, newTable);
        findUniqueConstraintDiffs(oldTable, newTable);
        findPrimaryKeyDiffs(oldTable, newTable);
        findForeignKeyConstraintDiffs(oldTable, newTable);
        findIndexDiffs(oldTable, newTable);
        findTableGrantDiffs(oldTable, newTable);
    }

    private void findTableColumnDiffs(Table oldTable, Table newTable) {
        Collection<Column> oldColumns = oldTable.columns.values();
        Collection<Column> newColumns = newTable.columns.values();

        // Deal with removed and added columns:
        Set<Column> retainedColumns = CollectionUtil.intersection(oldColumns, newColumns);
        Set<Column> removedColumns = CollectionUtil.subtract(oldColumns, retainedColumns);
        Set<Column> addedColumns = CollectionUtil.subtract(newColumns, retainedColumns);

        // An explicit iterator lets renamed columns leave removedColumns while it is walked.
        // Example: old columns {a, b}, new {a, c}, and the upgrader reports b renamed to c; b
        // leaves removedColumns, c leaves addedColumns, and the pair b/c is diffed like a retained
        // column, so nothing is dropped or added for it.
        Iterator<Column> iterator = removedColumns.iterator();
        while (iterator.hasNext()) {
            // See if any removed columns are actually renamed.
            Column column = iterator.next();
            String newName = upgrader.getRenamedColumnName(oldTable, column);
            if (newName != null) {
                Column newColumn = newTable.columns.get(newName);
                // The rename target must name a column of the new table, since findColumnDiffs
                // dereferences it.
                assert newColumn != null;
                iterator.remove();          // No longer a removed column
                addedColumns.remove(newColumn);  // Not an completely new added column
                findColumnDiffs(newTable, oldTable, column, newColumn);
            }
        }
        // Empty sets are not stored, so a table is a key only when it really has removed or added
        // columns; check() builds its name lists from these key sets.
        if (!removedColumns.isEmpty()) {
            removedTableColumns.put(oldTable, removedColumns);
        }
        if (!addedColumns.isEmpty()) {
            addedTableColumns.put(oldTable, addedColumns);
        }

        // Deal with changed or newly renamed:
        for (Column column : retainedColumns) {
            // Retained columns are diffed after rename handling; each new column is looked up by
            // the old column's name.
            findColumnDiffs(newTable, oldTable, column, newTable.columns.get(column.name));
        }
    }

    /**
     * Compares one old/new column pair and records rename, nullability and type changes, all keyed
     * by the old table and old column so later DDL addresses the column by its existing name.
     */
    private void findColumnDiffs(Table newTable, Table oldTable, Column oldColumn, Column newColumn) {
        // For a renamed pair the two columns differ, so the old column is recorded for
        // renameColumn.
        if (!oldColumn.equals(newColumn)) {
            tableColumnsWithNewName.add(oldTable, oldColumn);
        }
        // Exactly one of three cases: nullable becomes NOT NULL, NOT NULL becomes nullable, or
        // nullability is unchanged.
        if (oldColumn.nullable && !newColumn.nullable) {
            tableColumnsWithSetNotNull.add(oldTable, oldColumn);
        } else if (!oldColumn.nullable && newColumn.nullable) {
            tableColumnsWithDropNotNull.add(oldTable, oldColumn);
        } else {
            assert oldColumn.nullable == newColumn.nullable;
        }
        // Type changes are detected by type name; equal names are asserted to carry the same type
        // code.
        if (!oldColumn.typeName.equals(newColumn.typeName)) {

            // If an alter-column-type is recorded, it must be evident that
            // both the table and old/new column match.
            AlteredColumnType newType;
            // An UnsupportedOperationException from the upgrader is rethrown with both type names
            // appended, so a message M becomes "M, oldType->newType".
            try {
				newType = upgrader.getAlteredColumnType(oldTable, oldColumn);
            } catch (UnsupportedOperationException e) {
            	throw new UnsupportedOperationException(e.getMessage() + ", " + oldColumn.typeName + "->" + newColumn.typeName);
            }
            // Without an upgrader entry, a default change is built from the new column's type and
            // a supplier returning its type name.
            if (newType == null) {
                newType = new AlteredColumnType(oldTable, oldColumn, newColumn.type, () -> newColumn.typeName, null);
            } else {
                // An upgrader-supplied change must name this table and column and yield the same
                // type and type name as the new schema; the asserts report expected and actual
                // values otherwise.
                assert oldTable.equals(newType.table);
                assert oldColumn.equals(newType.column);
                assert newColumn.type == newType.type : "Unexpected column type change: " + oldTable + "." + oldColumn + ": " +  oldColumn.type + " to " + newColumn.type + " (expected " + newType.type + ")";
                assert newColumn.typeName.equals(newType.getTypeName()) : "Unexpected column type name change: " + oldTable + "." + oldColumn + ": " +  oldColumn.typeName + " to " + newColumn.typeName + " (expected " + newType.getTypeName() + ")";
            }
            // The assert requires that no equal entry was recorded before.
            boolean added = alteredTableColumnTypes.add(newType);
            assert added;
        } else {
            assert oldColumn.type == newColumn.type;
        }
    }

    /**
     * Unique constraints are matched by CollectionUtil.intersection; a retained constraint is
     * looked up in the new table by name.
     */
    private void findUniqueConstraintDiffs(Table oldTable, Table newTable) {
        Collection<Unique> oldConstraints = oldTable.uniqueConstraints.values();
        Collection<Unique> newConstraints = newTable.uniqueConstraints.values();
        Set<Unique> retainedConstraints = CollectionUtil.intersection(oldConstraints, newConstraints);

        Set<Unique> removedConstraints = CollectionUtil.subtract(oldConstraints, retainedConstraints);
        if (!removedConstraints.isEmpty()) {
            removedTableUniqueConstraints.put(oldTable, removedConstraints);
        }

        Set<Unique> addedConstraints = CollectionUtil.subtract(newConstraints, retainedConstraints);
        if (!addedConstraints.isEmpty()) {
            addedTableUniqueConstraints.put(oldTable, addedConstraints);
        }

        // A constraint that keeps its name but covers other columns goes into both the removed and
        // the added set for this table, so it is dropped and recreated.
        for (Unique oldConstraint : retainedConstraints) {
            Unique newConstraint = newTable.uniqueConstraints.get(oldConstraint.name);
            if (!oldConstraint.hasSameColumns(newConstraint)) {
                removedTableUniqueConstraints.add(oldTable, oldConstraint);
                addedTableUniqueConstraints.add(oldTable, newConstraint);
            }
        }
    }

    /**
     * Four outcomes: key added, key dropped, key changed (name or columns differ, so dropped and
     * re-added), or no change when both are null or both match.
     */
    private void findPrimaryKeyDiffs(Table oldTable, Table newTable) {
        PrimaryKey oldKey = oldTable.primaryKey;
        PrimaryKey newKey = newTable.primaryKey;
        if (oldKey == null && newKey != null) {
            addedPrimaryKeys.put(oldTable, newKey);
        } else if (oldKey != null && newKey == null) {
            tablesWithDroppedPrimaryKeys.add(oldTable);
        } else if (oldKey != null && (!oldKey.equals(newKey) || !oldKey.hasSameColumns(newKey))) {
            tablesWithDroppedPrimaryKeys.add(oldTable);
            addedPrimaryKeys.put(oldTable, newKey);
        }
    }

    private void findForeignKeyConstraintDiffs(Table oldTable, Table newTable) {
        Collection<ForeignKey> oldConstraints = oldTable.fkConstraints.values();
        Collection<ForeignKey> newConstraints = newTable.fkConstraints.values();
        Set<ForeignKey> retainedConstraints = CollectionUtil.intersection(oldConstraints, newConstraints);
        Set<ForeignKey> removedConstraints = CollectionUtil.subtract(oldConstraints, retainedConstraints);
        if (!removedConstraints.isEmpty()) {
            removedTableFkConstraints.put(oldTable, removedConstraints);
        }

        // New foreign keys are reparented onto the old schema before being stored, like the other
        // added objects.
        Collection<ForeignKey> addedConstraints = ForeignKey.reparent(
                CollectionUtil.subtract(newConstraints, retainedConstraints), oldSchema).values();
        if (!addedConstraints.isEmpty()) {
            addedTableFkConstraints.put(oldTable, addedConstraints);
        }

        for (ForeignKey oldConstraint : retainedConstraints) {
            ForeignKey newConstraint = newTable.fkConstraints.get(oldConstraint.name);
            // A same-named key that references a different column is dropped and re-added as a
            // copy built against the old schema.
            if (!oldConstraint.referencesSameColumn(newConstraint)) {
                removedTableFkConstraints.add(oldTable, oldConstraint);
                addedTableFkConstraints.add(oldTable, new ForeignKey(oldSchema, newConstraint));
            }
        }
    }

    private void findIndexDiffs(Table oldTable, Table newTable) {
        Collection<Index> oldIndexes = oldTable.indexes.values();
        Collection<Index> newIndexes = newTable.indexes.values();
        Set<Index> retainedIndexes = CollectionUtil.intersection(oldIndexes, newIndexes);

        // Added indexes are reparented onto the old table; removed ones come straight from the old
        // table.
        removedTableIndexes.addAll(CollectionUtil.subtract(oldIndexes, retainedIndexes));
        addedTableIndexes.addAll(
                Index.reparent(CollectionUtil.subtract(newIndexes, retainedIndexes), oldTable).values());

        for (Index oldIndex : retainedIndexes) {
            Index newIndex = newTable.indexes.get(oldIndex.name);
            // An index that differs under the same name is dropped and re-added as a copy attached
            // to the old table.
            if (!oldIndex.isSameIndex(newIndex)) {
                removedTableIndexes.add(oldIndex);
                addedTableIndexes.add(new Index(oldTable, newIndex));
            }
        }
    }

    /**
     * Grants are compared as whole values, so a grant that differs in any way shows up as one
     * removal plus one addition.
     */
    private void findTableGrantDiffs(Table oldTable, Table newTable) {
        addedTableGrants.addAll(
                TableGrant.reparent(CollectionUtil.subtract(newTable.grants, oldTable.grants), oldTable));
        removedTableGrants.addAll(
                CollectionUtil.subtract(oldTable.grants, newTable.grants));
    }

    private void findSchemaViewDiffs() {
        Collection<View> oldViews = oldSchema.views.values();
        Collection<View> newViews = newSchema.views.values();
        Set<View> retainedViews = CollectionUtil.intersection(oldViews, newViews);

        addedViews = View.reparent(
                CollectionUtil.subtract(newViews, retainedViews), oldSchema);
        removedViews = CollectionUtil.subtract(oldViews, retainedViews);

        for (View view : retainedViews) {
            findViewDiffs(view);
        }
    }

    /**
     * A changed definition replaces the view outright, so grant differences are computed only for
     * views whose definition is unchanged.
     */
    private void findViewDiffs(View oldView) {
        View newView = newSchema.views.get(oldView.name);

        // Definitions are compared with equals, so any difference in them counts as a change.
        if (!oldView.definition.equals(newView.definition)) {
            removedViews.add(oldView);
            addedViews.add(new View(oldSchema, newView));
        } else {
            addedViewGrants.addAll(
                    ViewGrant.reparent(CollectionUtil.subtract(newView.grants, oldView.grants), oldView));
            removedViewGrants.addAll(
                    CollectionUtil.subtract(oldView.grants, newView.grants));
        }
    }

    private void findSchemaSequenceDiffs() {
        Collection<Sequence> oldSequences = oldSchema.sequences.values();
        Collection<Sequence> newSequences = newSchema.sequences.values();
        Set<Sequence> retainedSequences = CollectionUtil.intersection(oldSequences, newSequences);

        addedSequences = Sequence.reparent(CollectionUtil.subtract(newSequences, retainedSequences), oldSchema);
        removedSequences = CollectionUtil.subtract(oldSequences, retainedSequences);

        for (Sequence sequence : retainedSequences) {
            findSequenceDiffs(sequence);
        }
    }

    private void findSequenceDiffs(Sequence oldSequence) {
        Sequence newSequence = newSchema.sequences.get(oldSequence.name);

        // Parameter differences are recorded under the new-schema sequence and make check() fail;
        // grants are diffed either way.
        if (!newSequence.hasSameParametersAs(oldSequence)) {
            alteredSequences.add(newSequence);
        }

        addedSequenceGrants.addAll(
                SequenceGrant.reparent(CollectionUtil.subtract(newSequence.grants, oldSequence.grants), oldSequence));
        removedSequenceGrants.addAll(
                CollectionUtil.subtract(oldSequence.grants, newSequence.grants));

    }

    private void findSchemaGrantDiffs() {
        // Added schema grants are reparented onto the old schema.
        addedSchemaGrants = SchemaGrant.reparent(CollectionUtil.subtract(newSchema.grants, oldSchema.grants), oldSchema);
        removedSchemaGrants = CollectionUtil.subtract(oldSchema.grants, newSchema.grants);
    }

    /**
     * The upgrader lists repopulated tables by name; each name is resolved in both schemas and
     * every table object found is added, while a name found in neither schema is skipped without
     * error.
     */
    private void findRepopulatingTables() {
        repopulatingTables = new HashSet<>();
        for (String tableName : upgrader.getNamesOfRepopulatedTables()) {
            Table table = oldSchema.tables.get(tableName);
            if (table != null) {
                repopulatingTables.add(table);
            }
            table = newSchema.tables.get(tableName);
            if (table != null) {
                repopulatingTables.add(table);
            }
        }
    }

    /**
     * Check that the overall change set is as requested in <code>upgrader</code>,
     * throwing an <code>Error</code> otherwise.
     */
    public void check() {
        // Tables, views and sequences share one name set, so a table and a view with the same name
        // count once. A view with a changed definition is in both addedViews and removedViews, so
        // the upgrader must list its name as both added and removed.
        Set<String> addedObjectNames = new HashSet<String>();
        for (Table table : addedTables) {
            addedObjectNames.add(table.name);
        }
        for (View view : addedViews) {
            addedObjectNames.add(view.name);
        }
        for (Sequence sequence : addedSequences) {
            addedObjectNames.add(sequence.name);
        }
        check("added objects", upgrader.getNamesOfAddedObjects(), addedObjectNames);

        Set<String> removedObjectNames = new HashSet<String>();
        for (Table table : removedTables) {
            removedObjectNames.add(table.name);
        }
        for (View view : removedViews) {
            removedObjectNames.add(view.name);
        }
        for (Sequence sequence : removedSequences) {
            removedObjectNames.add(sequence.name);
        }
        check("removed objects", upgrader.getNamesOfRemovedObjects(), removedObjectNames);

        // Sequence parameter changes are never expected, so any one throws before the remaining
        // checks run.
        if (alteredSequences.size() > 0) {
            throw new Error("Unexpected changes to sequences: " + StringUtil.listC(", ", ", ", "\"", alteredSequences));
        }

        // A table counts as restructured when it gains, loses or renames a column or has a column
        // type changed.
        Set<String> restructuredTableNames = new HashSet<String>();
        for (Table table : addedTableColumns.keySet()) {
            restructuredTableNames.add(table.name);
        }
        for (Table table : removedTableColumns.keySet()) {
            restructuredTableNames.add(table.name);
        }
        for (Table table : tableColumnsWithNewName.keySet()) {
            restructuredTableNames.add(table.name);
        }
        for (AlteredColumnType type : alteredTableColumnTypes) {
            restructuredTableNames.add(type.table.name);
        }
        check("tables with modified column structure", upgrader.getNamesOfRestructuredTables(), restructuredTableNames);


        // Nullability, unique, primary key and foreign key changes each mark a table as
        // reconstrained.
        Set<String> reconstrainedTableNames = new HashSet<String>();
        for (Table table : tableColumnsWithSetNotNull.keySet()) {
            reconstrainedTableNames.add(table.name);
        }
        for (Table table : tableColumnsWithDropNotNull.keySet()) {
            reconstrainedTableNames.add(table.name);
        }
        // Column renames mean that removed unique constraints may actually be renamed.
        findModifiedUniqueContraintsToCheck(reconstrainedTableNames);
        for (Table table : addedPrimaryKeys.keySet()) {
            reconstrainedTableNames.add(table.name);
        }
        for (Table table : tablesWithDroppedPrimaryKeys) {
            reconstrainedTableNames.add(table.name);
        }
        for (Table table : addedTableFkConstraints.keySet()) {
            reconstrainedTableNames.add(table.name);
        }
        for (Table table : removedTableFkConstraints.keySet()) {
            reconstrainedTableNames.add(table.name);
        }
        check("tables with modified constraints", upgrader.getNamesOfReconstrainedTables(), reconstrainedTableNames);

        // Index changes are grouped by each index's own table.
        Set<String> reindexedTableNames = new HashSet<String>();
        for (Index index : addedTableIndexes) {
            reindexedTableNames.add(index.table.name);
        }
        for (Index index : removedTableIndexes) {
            reindexedTableNames.add(index.table.name);
        }
        check("tables with modified indexes", upgrader.getNamesOfReindexedTables(), reindexedTableNames);

        // Each grant change counts against the object that owns the grant; schema names share this
        // set with table, view and sequence names.
        Set<String> repermissionedObjectNames = new HashSet<String>();
        for (TableGrant grant : addedTableGrants) {
            repermissionedObjectNames.add(grant.table.name);
        }
        for (TableGrant grant : removedTableGrants) {
            repermissionedObjectNames.add(grant.table.name);
        }
        for (ViewGrant grant : addedViewGrants) {
            repermissionedObjectNames.add(grant.view.name);
        }
        for (ViewGrant grant : removedViewGrants) {
            repermissionedObjectNames.add(grant.view.name);
        }
        for (SequenceGrant grant : addedSequenceGrants) {
            repermissionedObjectNames.add(grant.sequence.name);
        }
        for (SequenceGrant grant : removedSequenceGrants) {
            repermissionedObjectNames.add(grant.sequence.name);
        }
        for (SchemaGrant grant : addedSchemaGrants) {
            repermissionedObjectNames.add(grant.schema.name);
        }
        for (SchemaGrant grant : removedSchemaGrants) {
            repermissionedObjectNames.add(grant.schema.name);
        }
        check("objects with modified permissions", upgrader.getNamesOfRepermissionedObjects(), repermissionedObjectNames);
    }

    /**
     * Works on copies of both unique maps, so the rename filtering affects only the check and
     * addChanges still drops and recreates every pair. Example: table T loses U1(a) and gains
     * U2(a); the pair is logged as a rename and T is not marked reconstrained on their account. A
     * same-named constraint with changed columns never pairs with itself, because its removed and
     * added entries differ in columns.
     */
    private void findModifiedUniqueContraintsToCheck(Set<String> reconstrainedTableNames) {
        // Remove pairs of added/removed unique constraints on the same table
        // that have the same columns, since they are likely to be because of rename.
        MultiSet<Table, Unique> addedTableUniqueConstraints = new MultiSet<Table, Unique>(this.addedTableUniqueConstraints);
        MultiSet<Table, Unique> removedTableUniqueConstraints = new MultiSet<Table, Unique>(this.removedTableUniqueConstraints);
        for (Table table : CollectionUtil.intersection(addedTableUniqueConstraints.keySet(), removedTableUniqueConstraints.keySet())) {
            Set<Unique> addedToTable = addedTableUniqueConstraints.get(table);
            Set<Unique> removedFromTable = removedTableUniqueConstraints.get(table);
            for (Unique added : addedToTable) {
                for (Unique removed : removedFromTable) {
                    if (added.hasSameColumns(removed)) {
                        LOG.warn("Found renamed unique constraint: %s%s -> %s%s", added, added.getList(), removed, removed.getList());
                        addedTableUniqueConstraints.remove(table, added);
                        removedTableUniqueConstraints.remove(table, removed);
                    }
                }
            }
        }
        // Now check the existence of remaining added/remove constraints:
        for (Table table : addedTableUniqueConstraints.keySet()) {
            // Any table still holding an unpaired added or removed unique constraint counts as
            // reconstrained.
            reconstrainedTableNames.add(table.name);
        }
        for (Table table : removedTableUniqueConstraints.keySet()) {
            reconstrainedTableNames.add(table.name);
        }
    }

    /**
     * Compares as sets, so order and duplicates in the expected array do not matter; any missing
     * or extra name throws an Error listing both sides.
     */
    private void check(String desc, String[] expected, Set<String> actual) {
        if (!new HashSet<String>(Arrays.asList(expected)).equals(actual)) {
            throw new Error("Unexpected difference in list of " + desc + ": \n"
                    + "expected=[" + StringUtil.listA(", ", ", ", "\"", expected) + "], \n"
                    + "actual=[" + StringUtil.listC(", ", ", ", "\"", actual) + "]");
        }
    }

    /**
     * Print the statements involved in the changes.
     */
    public void print(Log log) {
        // One logging Sql without a connection serves as both the immediate and the deferred
        // batch, and it is printed after each phase: upgrader pre-upgrade operations, the diff,
        // then post-upgrade operations.
        try {
            Sql sql = new Sql(log, null, true);
            upgrader.doPreUpgradeOperations(sql);
            sql.print();

            addChanges(sql, sql);
            sql.print();
            upgrader.doPostUpgradeOperations(sql);
            sql.print();
        } catch (SQLException e) {
            throw new Error(e);  // Shouldn't happen, no connection
        }
    }

    /**
     * Returns the diff statements only, without upgrader pre- or post-upgrade operations,
     * immediate statements first and the deferred ones appended after them; no connection is used.
     */
    public List<String> generateDdl() throws SQLException {
        Sql sql = new Sql(null, null, true);
        Sql deferredSql = new Sql(null, null, false);
        addChanges(sql, deferredSql);
        List<String> ddl = sql.collectSql();
        ddl.addAll(deferredSql.collectSql());
        return ddl;
    }

    /**
     * Apply the statements identified by the changes to the database.
     */
    public void apply(Connection connection) throws SQLException {
        // Order matters: forced rebuilds enter the change sets first so preUpgradeConstraintDrop
        // sees them, its drops execute before the upgrader's pre-upgrade operations, and the
        // deferred batch runs after the post-upgrade operations so keys and indexes on repopulated
        // tables are built once their data is in. This rewrites the change sets in place.
        makeForcedDependencyChanges();
        Sql sql = new Sql(null, connection, false);
        Sql deferredSql = new Sql(null, connection, false);
        preUpgradeConstraintDrop(sql);
        sql.execute();
        upgrader.doPreUpgradeOperations(sql);
        addChanges(sql, deferredSql);
        sql.execute();
        upgrader.doPostUpgradeOperations(sql);
        sql.execute();
        deferredSql.execute();
    }

    /**
     * Make changes to the set (maps) of identified changes to force updates to
     * avoid breaking platform-specific rules/restrictions.
     */
    private void makeForcedDependencyChanges() {
        // Only SQL Server triggers these extra rebuilds; on other database types the sets stay as
        // the diff found them.
        if (DatabaseType.get() == DatabaseType.SQLSERVER) {
            // On SQL Server, indexes and unique constraints covering altered
            // columns are dropped and recreated.
            MultiSet<Table, Column> alteredColumns = new MultiSet<Table, Column>();
            // Collects every column whose nullability or type changes, keyed by its old table.
            alteredColumns.addAll(tableColumnsWithSetNotNull);
            alteredColumns.addAll(tableColumnsWithDropNotNull);
            alteredTableColumnTypes.forEach(act -> alteredColumns.add(act.table, act.column));
            for (Map.Entry<Table, Column> entry : alteredColumns) {
                Table t = entry.getKey();
                Column c = entry.getValue();
                t.getIndexes().values().stream()
                    .filter(i -> i.getColumns().contains(c) && !removedTableIndexes.contains(i))
                    .forEach(i -> { removedTableIndexes.add(i); addedTableIndexes.add(i); });
                t.getUniqueConstraints().values().stream()
                    .filter(u -> u.getColumns().contains(c) && !removedTableUniqueConstraints.contains(t, u))
                    .forEach(u -> { removedTableUniqueConstraints.add(t, u); addedTableUniqueConstraints.add(t, u); });
            }
        }
    }

    /**
     * Drops the constraints that must be gone before any column or data change and rewrites the
     * change sets to match: objects it drops for good leave the removal sets, and objects it drops
     * only to rebuild are queued in the addition sets. apply() calls it after
     * makeForcedDependencyChanges and before the upgrader's pre-upgrade operations.
     */
    public void preUpgradeConstraintDrop(Sql sql) {
        for (Table removedTable : removedTables) {
            // Iterates a copy so the loop is unaffected if dropping changes the table's map;
            // foreign keys of removed tables go first.
            for (ForeignKey fk : new ArrayList<>(removedTable.fkConstraints.values())) {
                removedTable.dropForeignKeyConstraint(sql, fk);
            }
        }

        // Ends up holding the names of old tables whose primary key is neither added, dropped nor
        // changed.
        Set<String> tablesWithUnalteredPrimaryKeys = new HashSet<>(oldSchema.tables.keySet());
        for (Table table : addedPrimaryKeys.keySet()) {
            tablesWithUnalteredPrimaryKeys.remove(table.name);
        }
        for (Table table : tablesWithDroppedPrimaryKeys) {
            tablesWithUnalteredPrimaryKeys.remove(table.name);
        }

        // Maps each old table to its columns with type or nullability changes; a column with both
        // kinds of change is listed twice, which only repeats it in the intersections below.
        Map<Table, List<Column>> alteredColumns = new HashMap<>();
        alteredTableColumnTypes.forEach(atc -> addEntryToTableColumnMap(alteredColumns, atc.table, atc.column));
        tableColumnsWithDropNotNull.forEach(tableColumnEntry -> addEntryToTableColumnMap(alteredColumns, tableColumnEntry.getKey(), tableColumnEntry.getValue()));
        tableColumnsWithSetNotNull.forEach(tableColumnEntry -> addEntryToTableColumnMap(alteredColumns, tableColumnEntry.getKey(), tableColumnEntry.getValue()));

        for (Table table : oldSchema.tables.values()) {
            // Removed tables already lost their foreign keys above.
            if (removedTables.contains(table)) continue;
            Set<ForeignKey> removedConstraints = removedTableFkConstraints.get(table);
            for (ForeignKey fk : new ArrayList<>(table.fkConstraints.values())) {
                // A foreign key is dropped now if it is being removed, if its own table's primary
                // key changes, or if its table is repopulated.
                if (removedConstraints.contains(fk) || !tablesWithUnalteredPrimaryKeys.contains(table.name) || repopulatingTables.contains(table)) {
                    table.dropForeignKeyConstraint(sql, fk);
                    // Now keep track that it was dropped in the *first* phase
                    // or modify the set of dropped constraints that are in the second phase.
                    if (!removedConstraints.remove(fk)) {
                        // A key dropped only to make room is not in the removal set, so it is
                        // queued for recreation; a key meant to be removed simply leaves that set.
                        // Example: FK F on repopulated table T exists in both schemas; F is
                        // dropped here and added back through the deferred batch.
                        addedTableFkConstraints.add(table, fk);
                    }
                }
            }
            // A repopulated table loses all its indexes, unique constraints and primary key now;
            // each is queued for re-adding unless it was being removed anyway, so these are all
            // created after the upgrade.
            if (repopulatingTables.contains(table)) {
                for (Index index : new ArrayList<>(table.indexes.values())) {
                    table.dropIndex(sql, index);
                    if (!removedTableIndexes.remove(index)) {
                        addedTableIndexes.add(index);
                    }
                }
                for (Unique unique : new ArrayList<>(table.uniqueConstraints.values())) {
                    table.dropUniqueConstraint(sql, unique);
                    if (!removedTableUniqueConstraints.get(table).remove(unique)) {
                        addedTableUniqueConstraints.add(table, unique);
                    }
                }
                // For a changed key the table is already in tablesWithDroppedPrimaryKeys, so only
                // that drop is consumed and the new key in addedPrimaryKeys stays; an unchanged
                // key is re-added as it was.
                if (table.primaryKey != null) {
                    PrimaryKey primaryKey = table.primaryKey;
                    table.dropPrimaryKey(sql);
                    if (!tablesWithDroppedPrimaryKeys.remove(table)) {
                        addedPrimaryKeys.put(table, primaryKey);
                    }
                }
            } else if (alteredColumns.containsKey(table)) {
                // On a table that is not repopulated, only indexes and unique constraints that
                // include an altered column are dropped and queued for rebuilding.
                for (Index index : new ArrayList<>(table.indexes.values())) {
                    if (!CollectionUtil.intersection(index.columns, alteredColumns.get(table)).isEmpty()) {
                        table.dropIndex(sql, index);
                        if (!removedTableIndexes.remove(index)) {
                            addedTableIndexes.add(index);
                        }
                    }
                }
                for (Unique unique : new ArrayList<>(table.uniqueConstraints.values())) {
                    if (!CollectionUtil.intersection(unique.columns, alteredColumns.get(table)).isEmpty()) {
                        table.dropUniqueConstraint(sql, unique);
                        if (!removedTableUniqueConstraints.get(table).remove(unique)) {
                            addedTableUniqueConstraints.add(table, unique);
                        }
                    }
                }
            }
        }
        // Removed foreign keys of retained tables were dropped in the loop above, so the set is
        // cleared to keep addChanges from issuing a second drop.
        removedTableFkConstraints.clear();
    }

    /**
     * Groups columns per table, creating the list on first use.
     */
    private void addEntryToTableColumnMap(Map<Table, List<Column>> map, Table table, Column column) {
        if (!map.containsKey(table)) {
            map.put(table, new ArrayList<>());
        }
        map.get(table).add(column);
    }

    /**
     * Emits every change in a fixed order: drops first, then column changes, then additions, then
     * sequence and schema-grant changes. Statements that must follow repopulation go to
     * postUpgradeSql: every added unique and foreign key constraint, plus primary keys and indexes
     * of repopulated tables. print() passes the same Sql for both, so nothing is deferred there.
     */
    private void addChanges(Sql sql, Sql postUpgradeSql) throws SQLException {
        // View grants and views are removed before any table or column change.
        for (ViewGrant grant : removedViewGrants) {
            grant.view.dropGrant(sql, grant);
        }
        for (View view : removedViews) {
            view.schema.dropView(sql, view);
        }
        for (TableGrant grant : removedTableGrants) {
            grant.table.dropGrant(sql, grant);
        }
        // In apply() this set was emptied by preUpgradeConstraintDrop, so foreign keys are dropped
        // here only for print() and generateDdl().
        for (Map.Entry<Table, ForeignKey> tableConstraint : removedTableFkConstraints) {
            tableConstraint.getKey().dropForeignKeyConstraint(sql, tableConstraint.getValue());
        }
        for (Table table : removedTables) {
            table.schema.dropTable(sql, table);
        }
        // Indexes, unique constraints and primary keys are dropped before any is added, so a
        // rebuilt one is gone before its replacement is created under the same name.
        for (Index index : removedTableIndexes) {
            index.table.dropIndex(sql, index);
        }
        for (Map.Entry<Table, Unique> tableUnique : removedTableUniqueConstraints) {
            tableUnique.getKey().dropUniqueConstraint(sql, tableUnique.getValue());
        }
        for (Table table : tablesWithDroppedPrimaryKeys) {
            table.dropPrimaryKey(sql);
        }
        for (Map.Entry<Table, Column> tableColumn : tableColumnsWithDropNotNull) {
            tableColumn.getKey().dropColumnNotNull(sql, tableColumn.getValue());
        }
        for (Table table : addedTableColumns.keySet()) {
            table.addColumns(sql, addedTableColumns.get(table), upgrader);
        }
        for (Map.Entry<Table, Column> tableColumn : tableColumnsWithSetNotNull) {
            tableColumn.getKey().setColumnNotNull(sql, tableColumn.getValue());
        }
        // Type changes address columns by their old names, so they run before the renames below.
        for (AlteredColumnType type : alteredTableColumnTypes) {
            type.table.alterColumnType(sql, type);
        }
        for (Map.Entry<Table, Column> tableColumn : removedTableColumns) {
            tableColumn.getKey().dropColumn(sql, tableColumn.getValue());
        }
        for (Map.Entry<Table, Column> tableColumn : tableColumnsWithNewName) {
            tableColumn.getKey().renameColumn(sql, tableColumn.getValue(), upgrader);
        }
        // A repopulated table's primary key waits for the deferred batch; other tables get theirs
        // at once.
        for (Map.Entry<Table, PrimaryKey> tableKey : addedPrimaryKeys.entrySet()) {
            tableKey.getKey().addPrimaryKey(
                    repopulatingTables.contains(tableKey.getKey()) ? postUpgradeSql : sql,
                    tableKey.getValue());
        }
        // Unique constraints always go to the deferred batch, even on tables that are not
        // repopulated.
        for (Map.Entry<Table, Unique> tableUnique : addedTableUniqueConstraints) {
            tableUnique.getKey().addUniqueConstraint(postUpgradeSql, tableUnique.getValue());
        }
        for (Index index : addedTableIndexes) {
            index.table.addIndex(repopulatingTables.contains(index.table) ? postUpgradeSql : sql, index);
        }
        // New tables are created after all changes to existing tables; addTable receives both
        // batches and the repopulation flag.
        for (Table table : addedTables) {
            table.schema.addTable(sql, postUpgradeSql, table, repopulatingTables.contains(table));
        }
        // Foreign keys are queued after the keys, unique constraints and tables added above, so
        // within the deferred batch they follow them.
        for (Map.Entry<Table, ForeignKey> tableConstraint : addedTableFkConstraints) {
            tableConstraint.getKey().addForeignKeyConstraint(postUpgradeSql, tableConstraint.getValue());
        }
        for (TableGrant grant : addedTableGrants) {
            grant.table.addGrant(sql, grant);
        }
        // Views are created after all table and column changes.
        for (View view : addedViews) {
            view.schema.addView(sql, view);
        }
        for (ViewGrant grant : addedViewGrants) {
            grant.view.addGrant(sql, grant);
        }
        // Sequence grants are dropped before their sequences, and new sequences exist before their
        // grants are added.
        for (SequenceGrant grant : removedSequenceGrants) {
            grant.sequence.dropGrant(sql, grant);
        }
        for (Sequence sequence : removedSequences) {
            sequence.schema.dropSequence(sql, sequence);
        }
        for (Sequence sequence : addedSequences) {
            sequence.schema.addSequence(sql, sequence);
        }
        for (SequenceGrant grant : addedSequenceGrants) {
            grant.sequence.addGrant(sql, grant);
        }
        // Schema grants are handled last.
        for (SchemaGrant grant : removedSchemaGrants) {
            grant.schema.dropGrant(sql, grant);
        }
        for (SchemaGrant grant : addedSchemaGrants) {
            grant.schema.addGrant(sql, grant);
        }
    }
}
