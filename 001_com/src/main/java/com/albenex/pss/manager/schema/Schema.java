/*
 * Models one database schema as in-memory maps of tables, sequences and views plus a set of schema
 * grants. It is either built empty, for assembling DDL, or filled by reading a live connection
 * through examine, which walks JDBC metadata and then adds PostgreSQL schema ACLs or SQL Server
 * sequences depending on DatabaseType. The add and drop methods write SQL into a Sql buffer but
 * change the maps only when that buffer is not a dry run, so the model follows what was actually
 * executed. Identity is the schema name alone, and getDdl diffs this schema against an empty one
 * to produce full creation DDL.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

// This class doesn't know anything about Hibernate mappings
public class Schema {
    /**
     * Unquoted schema name; toString quotes it through StringUtil.sqlIdentifier for generated SQL,
     * and equals and hashCode compare only this value.
     */
    String name;
    /**
     * Tables, sequences and views keyed by object name; the add and drop methods assert whether
     * the key is present before changing a map.
     */
    Map<String, Table> tables;
    Map<String, Sequence> sequences;
    Map<String, View> views;
    /**
     * Schema-level grants; being a set, adding an equal grant twice keeps a single entry.
     */
    Set<SchemaGrant> grants;

    /**
     * Column label that holds the object name in the result of DatabaseMetaData.getTables.
     */
    private static final String TABLE_NAME = "TABLE_NAME";

    /**
     * Construct an empty Schema object
     */
    public Schema(String name) {
        tables = new HashMap<>();
        sequences = new HashMap<>();
        views = new HashMap<>();
        grants = new HashSet<>();
        this.name = name;
    }

    /** Examine an existing schema */
    public Schema(Connection connection, Log inLog, String name) throws SQLException {
        tables = new HashMap<>();
        sequences = new HashMap<>();
        views = new HashMap<>();
        grants = new HashSet<>();
        this.name = name;

        // A null log is replaced with Log.makeLog() so examine can log without null checks.
        examine(connection, inLog == null ? Log.makeLog() : inLog, connection.getMetaData());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads in a fixed order: the server version (PostgreSQL only), then every object from
     * metadata, then grants or SQL Server sequences. postgresVersion stays -1 on other databases
     * and is handed to each Sequence as is.
     */
    private void examine(Connection connection, Log log, DatabaseMetaData metaData) throws SQLException {
        int postgresVersion = -1;
        if (DatabaseType.get() == DatabaseType.POSTGRES) {
            log.info("Examining database server");
            postgresVersion = getPostgresServerMajorVersion(connection, log);
        }
        log.info("Examining schema " + name);
        // A null types filter returns every object type in the schema, so the switch below must
        // handle each TABLE_TYPE the driver reports.
        ResultSet rs = metaData.getTables(null, name, "%", null);
        try {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE").intern();
                switch (type) {
                case "TABLE": {
                    String tableName = rs.getString(TABLE_NAME);
                    // The new Table is not stored by this method; views are put into the map
                    // explicitly below, and Sequence registers itself through addDdlSequence.
                    new Table(metaData, connection, this, tableName);
                    log.tick(Level.INFO);
                    break;
                }
                case "SEQUENCE": {
                    // SQL Server sequences are read from sys.sequences afterwards so they get
                    // start, cache, range and cycle values; continue moves to the next row without
                    // a tick.
                    if (DatabaseType.get() == DatabaseType.SQLSERVER)
                        continue; // SQL Server is added explicitly below
                    String sequenceName = rs.getString(TABLE_NAME);
                    new Sequence(this, connection, sequenceName, postgresVersion);
                    log.tick(Level.INFO);
                    break;
                }
                case "VIEW": {
                    String viewName = rs.getString(TABLE_NAME);
                    views.put(viewName, new View(this, connection, viewName));
                    log.tick(Level.INFO);
                    break;
                }
                case "INDEX": {
                    break;
                }
                default: {
                    // Any type other than the four handled aborts examination with an Error
                    // instead of ignoring the object.
                    throw new Error("Unrecognised \"table\" type: " + type);
                }
                }
            }
        } finally {
            // Closed in finally so the metadata cursor is released even when a Table or View
            // constructor throws.
            rs.close();
        }

        if (DatabaseType.get() == DatabaseType.POSTGRES) {
            findAclForPostgresql(connection);
        }

        if (DatabaseType.get() == DatabaseType.SQLSERVER) {
            findSequencesForSqlServer(connection);
        }

        log.info(". Done");
    }

    /**
     * Runs show server_version and returns the number before the first dot, e.g. "14.5" gives 14
     * and "9.6.24" gives 9. A missing row, an empty value or a non-numeric prefix is logged and
     * turned into an SQLException, which stops examine.
     */
    private int getPostgresServerMajorVersion(Connection connection, Log log) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(("show server_version"))) {
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    log.error(
                            "PostgresSQL server version could not be found. Attempting to examine schema with compatibility for PostgresSQL %s",
                            PssPostgresDatabaseServer.PgVersion.CURRENT);
                    throw new SQLException("PostgresSQL server version could not be found");
                }
                String versionString = rs.getString(1);
                if (StringUtil.isEmpty(versionString)) {
                    log.error(
                            "PostgresSQL server version is empty. Attempting to examine schema with compatibility for PostgresSQL %s",
                            PssPostgresDatabaseServer.PgVersion.CURRENT);
                    throw new SQLException("PostgresSQL server version is empty");
                }
                String[] split = versionString.split("\\.");
                String majorVersionString = split[0];
                try {
                    // A prefix such as "15beta1" has no dot to split on and fails parseInt,
                    // landing in the catch.
                    return Integer.parseInt(majorVersionString);
                } catch (NumberFormatException e) {
                    log.error(e,
                            "PostgresSQL server version %s could not be parsed as a decimal. Attempting to examine schema with compatibility for PostgresSQL %s",
                            versionString, PssPostgresDatabaseServer.PgVersion.CURRENT);
                    throw new SQLException("PostgresSQL server major version could not be parsed");
                }
            }
        }
    }

    /**
     * Reads every row of sys.sequences, with no filter on schema, casting each column to a fixed
     * type so the JDBC getters below map predictably; each row builds a Sequence whose
     * explicit-value constructor registers it in this schema.
     */
    private void findSequencesForSqlServer(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                       "select cast(name as nvarchar(128)) as name, cast(start_value as bigint) as startvalue, cast(increment as bigint) as"
                + " increment,"
                + " cast(minimum_value as bigint) as minimum_value, cast(maximum_value as bigint) as maximum_value, cast(is_cycling as bit )"
                + " as is_cycling,"
                + " cache_size"
                + " from sys.sequences")) {
            try (ResultSet ress = ps.executeQuery()) {
                while (ress.next()) {
                    String sequenceName = ress.getString("name");
                    long startValue = ress.getLong("startvalue");
                    long incrementBy = ress.getLong("increment");
                    // getInt returns 0 for a NULL cache_size, and addSequenceSql then leaves out
                    // the cache clause.
                    int cacheSize = ress.getInt("cache_size");
                    long minValue = ress.getLong("minimum_value");
                    long maxValue = ress.getLong("maximum_value");
                    boolean isCycling = ress.getBoolean("is_cycling");
                    new Sequence(this, sequenceName, startValue, incrementBy, cacheSize, isCycling, minValue, maxValue);
                }
            }
        }
    }

    /**
     * Looks up the ACL of the pg_namespace row named like this schema. No row raises an Error
     * because the configured name matches no schema, while a null ACL adds no grants.
     */
    void findAclForPostgresql(Connection connection) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("select nspacl from pg_namespace where nspname = ?");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            boolean gotRow = rs.next();
            if (!gotRow) {
                throw new Error("Could not find ACL for database schema " + name
                                + ". Check schema.schemaName is consistent with the name of the schema.");
            }
            Object acl = rs.getObject(1);
            if (acl != null) {
                grants.addAll(SchemaGrant.fromAcl(this, acl.toString()));
            }
            gotRow = rs.next();
            // Namespace names are unique, so a second row is not expected; this is only checked
            // when assertions are enabled.
            assert (!gotRow);
        } finally {
            // Closing the statement also closes its result set, so only the statement is closed
            // here.
            ps.close();
        }
    }

    /**
     * Always emits the grant SQL, but the set changes only on a real run, so a dry run leaves the
     * model matching the database.
     */
    void addGrant(Sql sql, SchemaGrant grant) {
        assert (!grants.contains(grant));
        sql.addExecute(grant.createSql());
        if (!sql.isDryRun()) {
            grants.add(grant);
        }
    }

    /**
     * Counterpart of addGrant: the drop SQL is always emitted and the set is updated only when not
     * a dry run.
     */
    void dropGrant(Sql sql, SchemaGrant grant) {
        assert (grants.contains(grant));
        sql.addExecute(grant.dropSql());
        if (!sql.isDryRun()) {
            grants.remove(grant);
        }
    }

    /**
     * Logs the full creation script for the current model in this order: schema, tables,
     * sequences, views, grants. The same Sql serves as both main and deferred-constraint buffer
     * with indexes not deferred, so every table's statements end up in one script.
     */
    void print(Log log) {
        Sql sql = new Sql(log);
        sql.addExecute(createSql());
        for (Table table : tables.values()) {
            table.create(sql, sql, false);
        }
        for (Sequence sequence : sequences.values()) {
            sequence.create(sql);
        }
        for (View view : views.values()) {
            view.create(sql);
        }
        for (Grant grant : grants) {
            sql.addExecute(grant.createSql());
        }
        sql.print();
    }

    String createSql() {
        return "create schema " + this;
    }

    /**
     * cascade makes the drop also remove every object inside the schema.
     */
    String dropSql() {
        return "drop schema " + this + " cascade";
    }

    String alterSql(String oldName) {
        return "alter schema " + StringUtil.sqlIdentifier(oldName) + " rename to " + this;
    }

    @Override
    public String toString() {
        return StringUtil.sqlIdentifier(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Two schemas are equal when their names match, whatever their contents.
        if (obj == this) {
            return true;
        }
        if (obj instanceof Schema) {
            Schema schema = (Schema) obj;
            return schema.name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * deferredConstraintSql and deferIndexes are passed straight to Table.create; the map is
     * updated only when sql is not a dry run.
     */
    public void addTable(Sql sql, Sql deferredConstraintSql, Table table, boolean deferIndexes) {
        assert (!tables.containsKey(table.name));
        table.create(sql, deferredConstraintSql, deferIndexes);
        if (!sql.isDryRun()) {
            tables.put(table.name, table);
        }
    }

    /** This method and other addDdl... methods support use of a Schema object to represent the DDL
     * of a project.
     */
    public void addDdlTable(Table table) {
        // Unlike the assertion-based add methods, a duplicate table here always fails with an
        // Error.
        if (tables.containsKey(table.name))
            throw new Error("Duplicate definition of table " + table.name);
        tables.put(table.name, table);
    }

    public void addDdlSchemaGrant(SchemaGrant grant) {
        assert !grants.contains(grant);
        grants.add(grant);
    }

    public void dropTable(Sql sql, Table table) {
        assert (tables.containsKey(table.name));
        table.drop(sql);
        if (!sql.isDryRun()) {
            tables.remove(table.name);
        }
    }

    public void addView(Sql sql, View view) {
        // The duplicate-name assertion sits inside the non-dry-run branch, so a dry run does not
        // check it.
        view.create(sql);
        if (!sql.isDryRun()) {
            assert (!views.containsKey(view.name));
            views.put(view.name, view);
        }
    }

    public void dropView(Sql sql, View view) {
        assert (views.containsKey(view.name));
        view.drop(sql);
        if (!sql.isDryRun()) {
            views.remove(view.name);
        }
    }

    public void addSequence(Sql sql, Sequence sequence) {
        sequence.create(sql);
        if (!sql.isDryRun()) {
            assert (!sequences.containsKey(sequence.name));
            sequences.put(sequence.name, sequence);
        }
    }

    /** @see #addDdlTable */
    public void addDdlSequence(Sequence sequence) {
        assert (!sequences.containsKey(sequence.name));
        sequences.put(sequence.name, sequence);
    }

    public void dropSequence(Sql sql, Sequence sequence) {
        assert (sequences.containsKey(sequence.name));
        sequence.drop(sql);
        if (!sql.isDryRun()) {
            sequences.remove(sequence.name);
        }
    }

    public Map<String, Table> getTables() {
        // Returns the live map, so changes made by a caller alter this schema.
        return tables;
    }

    public Map<String, Sequence> getSequences() {
        return sequences;
    }

    public List<String> getDdl() throws SQLException {
        // Diffs an empty schema with the same name against this one, so the result holds every
        // statement needed to build this schema from nothing.
        SchemaDiff schemaDiff = new SchemaDiff(new Schema(getName()), this, new GenericUpgrader(""));
        return schemaDiff.generateDdl();
    }

    /** As a safety check make sure that all DDL types are supported. */
    public void checkValid() {
        // Each validation message becomes one line of the Error text; an empty list means the
        // schema passed.
        List<String> errs = SchemaValidator.validateSchema(this);
        if (!errs.isEmpty())
            throw new Error("Invalid types detected in schema for " + DatabaseType.get() + ": "
                            + errs.stream().collect(Collectors.joining("\n")));
    }

}
