/*
 * Models one database table and turns changes to it into SQL: its columns, primary key, unique
 * constraints, foreign keys, indexes and grants. The metadata constructor reads these from JDBC
 * DatabaseMetaData in a fixed order. Columns come first, because primary key and index rows are
 * looked up in the column map. The primary key comes before indexes, so the index that shares its
 * name can be recognised and not modelled twice. The mutating methods each append a statement to
 * an Sql batch and, unless the batch is a dry run, update the in-memory maps so the model follows
 * the database; behaviour that differs between PostgreSQL and SQL Server is chosen through
 * DatabaseType.get().
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.parser.WhereClauseNormalizer;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.Joiner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table {
    static private final String COLUMN_NAME = "COLUMN_NAME";

    Schema                          schema;
    String                          name;
    /**
     * Kept in insertion order, which is the column order createTablesSql writes into the create
     * table statement.
     */
    Map<String, Column>             columns           = new LinkedHashMap<String, Column>();
    PrimaryKey                      primaryKey;
    /**
     * These maps are keyed by constraint or index name; the add methods assert a name is not
     * already present before storing it.
     */
    Map<String, Index>              indexes           = new HashMap<String, Index>();
    Map<String, Unique>             uniqueConstraints = new HashMap<String, Unique>();
    Map<String, ForeignKey>         fkConstraints     = new HashMap<String, ForeignKey>();
    /**
     * Set membership uses TableGrant.equals, which compares the table as well as the inherited
     * grant fields.
     */
    Set<TableGrant>                 grants            = new HashSet<TableGrant>();

    Table(DatabaseMetaData metaData, Connection connection, Schema schema, String name) throws SQLException {
        // The table is registered with the schema through the other constructor before any
        // metadata is read.
        this(schema, name);

        findColumns(metaData);
        findPrimaryKeys(metaData);
        findFkConstraints(metaData);
        findIndexes(metaData, connection);
        findGrants(metaData);
    }

    public Table(Schema schema, String tableName) {
        this.schema = schema;
        name = tableName;

        // Both the plain constructor and the metadata constructor pass through here, so each adds
        // itself to the schema's DDL tables.
        schema.addDdlTable(this);
    }

    /**
     * Copies table under a different schema. The column map, primary key and unique constraint map
     * are the same objects as the source's. Indexes, foreign keys and grants are rebuilt to point
     * at the new parent. This constructor does not call addDdlTable.
     */
    public Table(Schema schema, Table table) {
        if (schema == table.schema)
            throw new IllegalArgumentException("Reparenting table to same schema!");

        this.schema = schema;
        name = table.name;
        columns = table.columns;
        primaryKey = table.primaryKey;
        indexes = Index.reparent(table.indexes.values(), this);
        uniqueConstraints = table.uniqueConstraints;
        fkConstraints = ForeignKey.reparent(table.fkConstraints.values(), schema);
        grants = TableGrant.reparent(table.grants, this);
    }

    private void findColumns(DatabaseMetaData metaData) throws SQLException, Error {
        // The "%" pattern matches every column of the table; a null catalog means the catalog does
        // not narrow the search.
        try (ResultSet rs = metaData.getColumns(null, schema.name, this.name, "%")) {
            while (rs.next()) {
                String column = rs.getString(COLUMN_NAME);
                int type = rs.getInt("DATA_TYPE");
                String typeName = rs.getString("TYPE_NAME");
                int typeLength = rs.getInt("COLUMN_SIZE");
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                // Type names are decorated so they can be written back as DDL: NVARCHAR with
                // COLUMN_SIZE 50 becomes NVARCHAR(50), and a size of Integer.MAX_VALUE becomes
                // NVARCHAR(max).
                if (typeName.equalsIgnoreCase("NVARCHAR") || typeName.equalsIgnoreCase("VARBINARY")) {
                    if (typeLength == Integer.MAX_VALUE)
                        typeName += "(max)";
                    else
                        typeName += "(" + typeLength + ")";
                }
                else if (typeName.equalsIgnoreCase("DATETIME2")) {
                    // DATETIME2 with DECIMAL_DIGITS 3 becomes DATETIME2(3); zero digits leave the
                    // bare name.
                    if (decimalDigits > 0)
                        typeName += "(" + decimalDigits + ")";
                }
                else if (type == Types.ARRAY) {
                    // Array types are normalised to element[] form, so _int4 becomes int4[], and a
                    // name already ending in [] is not given a second suffix.
                    if (typeName.startsWith("_"))
                        typeName = typeName.substring(1);
                    if (!typeName.endsWith("[]"))
                        typeName += "[]";
                }

                String nullableStr = rs.getString("IS_NULLABLE");
                boolean nullable;
                // Only YES and NO are accepted; null or any other value stops the read with an
                // Error naming schema, table and column.
                if (nullableStr == null)
                    throw new Error("IS_NULLABLE == null for " + this.schema + "." + this.name + "." + column);
                else {
                    nullableStr = nullableStr.intern();
                    if ("YES".equals(nullableStr))
                        nullable = true;
                    else if ("NO".equals(nullableStr))
                        nullable = false;
                    else
                        throw new Error("Cannot decode IS_NULLABLE for " + this.schema + "." + this.name + "." + column + ": " +
                                        nullableStr);
                }

                columns.put(column, new Column(column, type, typeName, nullable));
            }
        }
    }

    private void findPrimaryKeys(DatabaseMetaData metaData) throws SQLException, Error {
        try (ResultSet rs = metaData.getPrimaryKeys(null, schema.name, this.name)) {
            // Primary key rows have no uniqueness, direction or filter columns, so those arguments
            // are null and every ColumnWithOrder comes back ascending.
            Collection<NamedColumnsWithFilter> columnLists = extractColumnLists(rs,
                                                                                "PK_NAME",
                                                                                COLUMN_NAME,
                                                                                "KEY_SEQ",
                                                                                null,
                                                                                null,
                                                                                null);
            // A single key is expected; more than one name is treated as bad metadata, and with no
            // rows primaryKey stays null.
            if (columnLists.size() > 1)
                throw new Error("More that 1 primary key in " + this);

            if (columnLists.size() == 1) {
                NamedColumnsWithFilter colList = columnLists.iterator().next();

                primaryKey = new PrimaryKey(colList.name,
                                            colList.columns);
            }
        }
    }

    /**
     * Groups rows by constraint or index name into ordered column lists. Within each name,
     * positions must arrive as 1, 2, 3 in that order: rows (ix, a, 1), (ix, b, 2) give ix = [a,
     * b], while seeing position 2 first fails pos - 1 == size with 2 - 1 != 0. The optional
     * column-name arguments turn on reading uniqueness, DESC order and filters; null skips each
     * one.
     */
    private Collection<NamedColumnsWithFilter> extractColumnLists(ResultSet rs,
                                                                  String nameColumn,
                                                                  String columnNameColumn,
                                                                  String positionColumn,
                                                                  String nonUniqueColumn,
                                                                  String ascOrDescColumn,
                                                                  String filterColumn) throws SQLException {

        Map<String, NamedColumnsWithFilter> namedColumns = new HashMap<String, NamedColumnsWithFilter>();

        while (rs.next()) {
            // Rows with no name are skipped, such as the table statistics rows that getIndexInfo
            // can return.
            if (rs.getString(nameColumn) == null)
                continue;

            String    cName = rs.getString(nameColumn);
            // The name is unquoted before it is looked up in the column map; a name that is not
            // found raises Error, which is why findColumns must run first.
            String    columnName = StringUtil.unquoteSqlIdentifier(rs.getString(columnNameColumn));
            int       pos = rs.getInt(positionColumn);
            // Reads NON_UNIQUE as a boolean, so a 0 value means the index is unique.
            Boolean   nonUnique = nonUniqueColumn == null ? null : rs.getBoolean(nonUniqueColumn);
            String    filterCondition = filterColumn == null ? null : rs.getString(filterColumn);
            boolean   desc = ascOrDescColumn != null && "D".equals(rs.getString(ascOrDescColumn));
            Column    col = columns.get(columnName);

            if (col == null)
                throw new Error("Unrecognised column: " + this + "." + cName + "." + pos + "." + columnName);
            else {
                NamedColumnsWithFilter colList = namedColumns.get(cName);

                if (colList == null) {
                    colList = new NamedColumnsWithFilter(cName);
                    namedColumns.put(cName, colList);
                    // Uniqueness and filter are fixed by the first row of each name; later rows
                    // must agree on uniqueness.
                    if (nonUniqueColumn != null)
                        colList.unique = !nonUnique;
                    if (filterColumn != null)
                        colList.filter = WhereClauseNormalizer.normalizeWhereClause(filterCondition);
                }
                else {
                    // The same column appearing twice under one name is rejected.
                    if (colList.columns.stream().anyMatch(c -> col.equals(c.column)))
                        throw new Error("Duplicate column: " + this + "." + cName + "." + pos + "." + columnName);

                    if (nonUniqueColumn != null && colList.unique != !nonUnique)
                        throw new Error("Inconsistant uniqueness: " + this + "." + cName + "." + pos + "." + columnName);
                }

                if (pos - 1 != colList.columns.size())
                    throw new Error("Unexpected position for column: " + this + "." + cName + "." + pos + "." + columnName);

                colList.columns.add(new ColumnWithOrder(col, desc));
            }
        }

        // The lists come back in HashMap order, not result-set order.
        return namedColumns.values();
    }

    private void findFkConstraints(DatabaseMetaData metaData) throws SQLException {
        // The map is replaced with a fresh one before reading, so only constraints found in this
        // read are held.
        fkConstraints = new HashMap<String, ForeignKey>();
        ResultSet rs = metaData.getImportedKeys(null, schema.name, this.name);
        try {
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME");
                fkConstraints.put(fkName, new ForeignKey(schema, fkName, rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME")));
            }
        }
        finally {
            rs.close();
        }
    }

    private void findIndexes(DatabaseMetaData metaData, Connection connection) throws SQLException {
        Statement s = null;
        try {
            ResultSet rs;
            // PostgreSQL uses the standard index metadata. For SQL Server a query returns rows
            // under the same column labels, so both paths feed the same extractColumnLists call.
            switch (DatabaseType.get()) {
                case POSTGRES:
                    // unique=false asks for all indexes, not only unique ones, and
                    // approximate=false asks for accurate values.
                    rs = metaData.getIndexInfo(null, schema.name, this.name, false, false);
                    break;
                case SQLSERVER:
                    s = connection.createStatement();
                    // NON_UNIQUE is computed as 1 - is_unique, so a unique index gives 0 and reads
                    // back as unique. Primary-key indexes are excluded here, and rows are ordered
                    // by key_ordinal so positions arrive in sequence. The table name is passed
                    // through enquoteLiteral before it goes into OBJECT_ID.
                    rs = s.executeQuery("select " +
                                        "  si.name as INDEX_NAME, " +
                                        "  COL_NAME(sic.object_id, sic.column_id) as COLUMN_NAME, " +
                                        "  sic.key_ordinal as ORDINAL_POSITION, " +
                                        "  1-si.is_unique as NON_UNIQUE, " +
                                        "  case when is_descending_key = 1 then 'D' else 'A' end as ASC_OR_DESC, " +
                                        "  si.filter_definition as FILTER_CONDITION " +
                                        "from " +
                                        "  sys.indexes si " +
                                        "    join " +
                                        "  sys.index_columns sic on si.object_id = sic.object_id and si.index_id = sic.index_id " +
                                        "where " +
                                        "  si.object_id = OBJECT_ID(" + s.enquoteLiteral(name) + ") and si.is_primary_key = 0 " +
                                        "order by si.index_id, sic.key_ordinal");

                    break;
                default:
                    throw new Error("Unknown database type " + DatabaseType.get());
            }

            try {
                for (NamedColumnsWithFilter colList : extractColumnLists(rs,
                                                                         "INDEX_NAME",
                                                                         COLUMN_NAME,
                                                                         "ORDINAL_POSITION",
                                                                         "NON_UNIQUE",
                                                                         "ASC_OR_DESC",
                                                                         "FILTER_CONDITION")) {
                    // An index sharing the primary key's name is only checked, not stored: it must
                    // have the key's columns and be unique.
                    if (primaryKey != null && colList.name.equals(primaryKey.name)) {
                        if (!primaryKey.columns.equals(colList.columns))
                            throw new Error("Found index matching primary key in " + this + " with inconsistent column list!");
                        if (!colList.unique)
                            throw new Error("Found non-unique index matching primary key in " + this + "!");
                    }
                    else if (colList.unique && colList.filter == null)
                        uniqueConstraints.put(colList.name, new Unique(colList.name, colList.columns));
                    else
                        indexes.put(colList.name, new Index(this, colList.name, colList.columns, colList.unique, colList.filter));
                }
            }
            finally {
                // The result set is closed before the statement that produced it, and s stays null
                // on the PostgreSQL path.
                rs.close();
            }
        }
        finally {
            if (s != null)
                s.close();
        }
    }

    private void findGrants(DatabaseMetaData metaData) throws SQLException {
        ResultSet rs = metaData.getTablePrivileges(null, schema.name, name);
        try {
            while (rs.next()) {
                String grantor = rs.getString("GRANTOR");
                String grantee = rs.getString("GRANTEE");
                String privilegeName = rs.getString("PRIVILEGE").intern();

                // Rows whose grantor and grantee are the same, and rows with privilege UNKNOWN,
                // are not recorded.
                if (!grantor.equals(grantee) && !"UNKNOWN".equals(privilegeName)) {
                    Privilege privilege;
                    try {
                        // The privilege text must match a Privilege constant name exactly; any
                        // other value raises Error naming the grantee and table.
                        privilege = Privilege.valueOf(privilegeName);
                    }
                    catch (IllegalArgumentException e) {
                        throw new Error("Unrecognised privilege " + privilegeName + " in grant to " + grantee + " on " + this, e);
                    }

                    grants.add(new TableGrant(this, privilege, grantee));
                }
            }
        }
        finally {
            rs.close();
        }
    }

    @Override
    public String toString() {
        // This text is the table reference in every generated statement: the schema, a dot, then
        // the name passed through sqlIdentifier.
        return this.schema + "." + StringUtil.sqlIdentifier(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the name, not the schema, so a table and its reparented copy
        // are equal.
        if (obj == this)
            return true;
        if (obj instanceof Table) {
            Table t = (Table)obj;
            return t.name.equals(this.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public static Set<Table> reparent(Set<Table> tables, Schema schema) {
        // Builds a new set of copies under schema; the source tables and set are not modified.
        Set<Table> reparentedTables = new HashSet<Table>(tables.size());
        for (Table table : tables) {
            reparentedTables.add(new Table(schema, table));
        }

        return reparentedTables;
    }

    /**
     * Table DDL and grants go to sql. The primary key, unique constraints and indexes go to
     * deferredSql when deferIndexes is set. Foreign keys always go to deferredSql, so they can run
     * after the tables they reference exist.
     */
    void create(Sql sql, Sql deferredSql, boolean deferIndexes) {
        sql.addExecute(createTablesSql());

        Sql indexSql = deferIndexes ? deferredSql : sql;
        if (primaryKey != null)
            indexSql.addExecute(primaryKey.createSql(this));
        for (Unique uc : uniqueConstraints.values())
            indexSql.addExecute(uc.createSql(this));
        for (ForeignKey fkc : fkConstraints.values())
            deferredSql.addExecute(fkc.createSql(this));
        for (Index index : indexes.values())
            indexSql.addExecute(index.createSql());
        for (Grant grant : grants)
            sql.addExecute(grant.createSql());
    }

    String createTablesSql() {
        List<String> lines = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (Column column : columns.values()) {
            // Each column definition is indented and placed on its own line inside the create
            // table parentheses.
            lines.add("  " + column.createSql());
        }

        sb.append("create table " + this + " (\n" + StringUtil.listC(",\n", ",\n", "", lines) + "\n)");

        return sb.toString();
    }

    void drop(Sql sql) {
        sql.addExecute("drop table " + this);
    }

    void addGrant(Sql sql, Grant grant) {
        // Wraps a schema-level grant as a grant on this table.
        addGrant(sql, new TableGrant(this, grant));
    }

    void addGrant(Sql sql, TableGrant grant) {
        // The grant must not already be held, and it is recorded only when the batch is not a dry
        // run.
        assert !grants.contains(grant);
        sql.addExecute(grant.createSql());
        if (!sql.isDryRun())
            grants.add(grant);
    }

    void dropGrant(Sql sql, Grant grant) {
        assert grants.contains(grant);

        sql.addExecute(grant.dropSql());
        if (!sql.isDryRun())
            grants.remove(grant);
    }

    public void addColumn(Sql sql, Column column, Upgrader upgrader) throws SQLException {
        // The column is put in the map before column.add runs, and only outside dry run.
        if (!sql.isDryRun()) {
            assert !columns.containsKey(column.name);

            columns.put(column.name, column);
        }

        column.add(sql, this, upgrader);
    }

    /**
     * Adds all columns in one alter statement. For columns a and b, PostgreSQL gets alter table
     * s.t add a ..., add b ..., and SQL Server gets alter table s.t add a ..., b ....
     */
    public void addColumns(Sql sql, Set<Column> columnsToAdd, Upgrader upgrader) {
        List<String> columnSql = new ArrayList<>();
        List<Column> columnsWithDefault = new ArrayList<>();
        for (Column column : columnsToAdd) {
            if (!sql.isDryRun()) {
                assert !columns.containsKey(column.name);
                columns.put(column.name, column);
            }
            Column.ColumnDescription description = column.getColumnDescription(this, upgrader);
            columnSql.add(description.sql);
            if (description.hasDefault) columnsWithDefault.add(column);
        }
        String joiner = (DatabaseType.get() == DatabaseType.POSTGRES)? ", add " : ", ";
        sql.addExecute("alter table " + this + " add " + Joiner.on(joiner).join(columnSql));

        // Columns whose description carried a default have it removed by removeDefaultConstraints,
        // queued after the alter that created it.
        columnsWithDefault.forEach((column) -> column.removeDefaultConstraints(sql, this));
    }

    public void dropColumn(Sql sql, Column column) {
        // From here on the table's own Column instance is used, so state changes reach the object
        // held in the map.
        column = checkColumnExists(column);

        if (!sql.isDryRun())
            this.columns.remove(column.name);

        sql.addExecute("alter table " + this + " drop column " + column);
    }

    public void renameColumn(Sql sql, Column column, Upgrader upgrader) {
        String newName = upgrader.getRenamedColumnName(this, column);
        // The new name comes from the upgrader and must be non-null.
        assert newName != null;

        column = checkColumnExists(column);

        // The entry is removed under the old name and re-added under the new one below, keeping
        // the map keyed by current name. Re-insertion moves the column to the end of the
        // LinkedHashMap order.
        if (!sql.isDryRun())
            this.columns.remove(column.name);

        switch (DatabaseType.get()) {
            case POSTGRES:
                sql.addExecute("alter table " + this + " rename " + column + " to " + newName);
                break;
            case SQLSERVER:
                // SQL Server renames through sp_rename, which takes the qualified old column and
                // the bare new name.
                sql.addExecute("EXEC sp_rename '" + this + "." + column + "', '" + newName + "', 'COLUMN'");
                break;
            default:
                throw new Error("Unknown database type");
        }

        if (!sql.isDryRun()) {
            column.name = newName;

            assert !columns.containsKey(column.name);

            this.columns.put(column.name, column);
        }
    }

    /**
     * Looks up the column by name and asserts the match equals the argument. It returns the
     * table's instance, not the argument, so callers change the model's object; with assertions
     * off, a missing name returns null.
     */
    private Column checkColumnExists(Column column) {
        Column matchingColumn = this.columns.get(column.name);
        assert matchingColumn != null;
        assert matchingColumn.equals(column);
        return matchingColumn;
    }

    public void dropColumnNotNull(Sql sql, Column column) {
        column = checkColumnExists(column);

        switch (DatabaseType.get()) {
            case POSTGRES:
                sql.addExecute("alter table " + this + " alter " + column + " drop not null");
                break;
            case SQLSERVER:
                // SQL Server alters nullability by restating the column, here through
                // createSqlWithoutNullability with no NOT NULL clause.
                sql.addExecute("alter table " + this + " alter column " + column.createSqlWithoutNullability());
                break;
            default:
                throw new Error("Unknown database type");
        }

        if (!sql.isDryRun())
            column.nullable = true;
    }

    public void setColumnNotNull(Sql sql, Column column) {
        column = checkColumnExists(column);

        switch (DatabaseType.get()) {
            case POSTGRES:
                sql.addExecute("alter table " + this + " alter " + column + " set not null");
                break;
            case SQLSERVER:
                // SQL Server restates the column definition and appends not null.
                sql.addExecute("alter table " + this + " alter column " + column.createSqlWithoutNullability() + " not null");
                break;
            default:
                throw new Error("Unknown database type");
        }

        if (!sql.isDryRun())
            column.nullable = false;
    }

    public void alterColumnType(Sql sql, AlteredColumnType type) {
        // The altered type must belong to this table.
        assert type.table.equals(this);

        Column column = checkColumnExists(type.column);

        StringBuilder stmt;

        switch (DatabaseType.get()) {
            case POSTGRES:
                stmt = new StringBuilder("alter table " + this + " alter " + column + " type " + type.getTypeName());
                break;
            case SQLSERVER:
                // On SQL Server, NOT NULL is appended for non-nullable columns so the restated
                // definition keeps the column's nullability.
                stmt = new StringBuilder("alter table " + this + " alter column " + column + " " + type.getTypeName() + (column.isNullable() ? "" : " NOT NULL"));
                break;
            default:
                throw new Error("Unknown database type");
        }

        // type.usingSql, when set, is appended verbatim after the type.
        if (type.usingSql != null)
            stmt.append(" " + type.usingSql);

        sql.addExecute(stmt.toString());

        if (!sql.isDryRun()) {
            // The model takes the new type code and type name only outside dry run.
            column.type = type.type;
            column.typeName = type.getTypeName();
        }
    }

    public void addUniqueConstraint(Sql sql, Unique uniqueConstraint) {
        sql.addExecute(uniqueConstraint.createSql(this));

        if (!sql.isDryRun()) {
            assert !uniqueConstraints.containsKey(uniqueConstraint.name);

            uniqueConstraints.put(uniqueConstraint.name, uniqueConstraint);
        }
    }

    public void dropUniqueConstraint(Sql sql, Unique uniqueConstraint) {
        assert uniqueConstraints.containsKey(uniqueConstraint.name);

        // The constraint is named through its toString in the drop statement.
        sql.addExecute("alter table " + this + " drop constraint " + uniqueConstraint);

        if (!sql.isDryRun())
            this.uniqueConstraints.remove(uniqueConstraint.name);
    }

    public void addPrimaryKey(Sql sql, PrimaryKey key) {
        sql.addExecute(key.createSql(this));

        if (!sql.isDryRun()) {
            // Only one primary key is held; the assert checks none is set before the new key is
            // stored.
            assert this.primaryKey == null;

            this.primaryKey = key;
        }
    }

    public void dropPrimaryKey(Sql sql) {
        assert this.primaryKey != null;

        // The current key's toString supplies the constraint name, so the key must still be set
        // when this statement is built.
        sql.addExecute("alter table " + this + " drop constraint " + this.primaryKey);

        if (!sql.isDryRun())
            this.primaryKey = null;
    }

    public void addForeignKeyConstraint(Sql sql, ForeignKey constraint) {
        if (!sql.isDryRun()) {
            assert !fkConstraints.containsKey(constraint.name);
            fkConstraints.put(constraint.name, constraint);
        }

        sql.addExecute(constraint.createSql(this));
    }

    public void dropForeignKeyConstraint(Sql sql, ForeignKey constraint) {
        assert fkConstraints.containsKey(constraint.name);

        if (!sql.isDryRun())
            fkConstraints.remove(constraint.name);

        sql.addExecute("alter table " + this + " drop constraint " + constraint);
    }

    public void addIndex(Sql sql, Index index) {
        // The index must already point at this table, since index.createSql takes no table
        // argument.
        assert index.table == this;

        if (!sql.isDryRun()) {
            assert !indexes.containsKey(index.name);

            indexes.put(index.name, index);
        }

        sql.addExecute(index.createSql());
    }

    public void dropIndex(Sql sql, Index index) {
        assert index.table == this;

        // The stored index with the same name supplies the drop SQL, after asserting it equals the
        // argument.
        Index matchingIndex = indexes.get(index.name);
        assert matchingIndex != null;
        assert matchingIndex.equals(index);

        index = matchingIndex;

        if (!sql.isDryRun())
            indexes.remove(index.name);

        sql.addExecute(index.dropSql());
    }

    public Column findColumn(String columnName) {
        // Returns null when no column has that name.
        return this.columns.get(columnName);
    }

    /**
     * These adders change only the model and emit no SQL; each asserts the name is new.
     */
    public void addColumn(Column column) {
        assert !columns.containsKey(column.name);

        columns.put(column.name, column);
    }

    public void addUnique(Unique constraint) {
        assert !uniqueConstraints.containsKey(constraint.name);

        uniqueConstraints.put(constraint.name, constraint);
    }

    public void addFk(ForeignKey ks) {
        assert !fkConstraints.containsKey(ks.name);

        fkConstraints.put(ks.name, ks);
    }

    public void addIndex(Index index) {
        assert !indexes.containsKey(index.name);

        indexes.put(index.name, index);
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKey primaryKey) {
        // Replaces the key without emitting SQL; null clears it.
        this.primaryKey = primaryKey;
    }

    public Map<String, Unique> getUniqueConstraints() {
        // The getters return the live maps, so changes through them alter this table's model
        // directly.
        return uniqueConstraints;
    }

    public Map<String, Index> getIndexes() {
        return indexes;
    }

    public Map<String, ForeignKey> getFkConstraints() {
        return fkConstraints;
    }

    public String getName() {
        return name;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }
}
