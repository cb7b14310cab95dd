/*
 * Describes one database sequence (start, increment, cache, optional bounds, cycle flag and
 * grants) that belongs to a Schema, and turns it into create and drop SQL. It is built in one of
 * three ways: read from PostgreSQL catalogs, copied into another schema, or given explicit values
 * as the SQL Server path does. The reading and explicit constructors register the result through
 * schema.addDdlSequence; the copy constructor does not. Grant changes follow the same dry-run rule
 * as Schema and alter the set only when the SQL actually runs.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

// This class doesn't know anything about Hibernate mappings
public class Sequence {
    Schema schema;
    String name;
    long startValue;
    long incrementBy;
    /**
     * Emitted in the DDL only when greater than 1.
     */
    long cache;
    /**
     * minValue and maxValue stay null unless given, and null leaves that bound out of the DDL.
     */
    Long minValue;
    Long maxValue;
    boolean isCycling;
    Set<SequenceGrant> grants;

    /**
     * examine passes -1 outside PostgreSQL, and buildPostgresqlSequence treats any value below 10
     * with the older query.
     */
    Sequence(Schema schema, Connection connection, String name, Integer postgresServerVersion) throws SQLException {
        grants = new HashSet<>();
        this.schema = schema;
        this.name = name;
        buildPostgresqlSequence(connection, postgresServerVersion);
        schema.addDdlSequence(this);
    }

    /** Get a new copy of the specified sequence with connected to a different schema */
    public Sequence(Schema schema, Sequence sequence) {
        grants = new HashSet<>();
        if (schema == sequence.schema)
           throw new IllegalArgumentException("Reparenting sequence to same schema!");
        this.schema = schema;
        this.name = sequence.name;
        this.startValue = sequence.startValue;
        this.incrementBy = sequence.incrementBy;
        this.cache = sequence.cache;
        this.isCycling = sequence.isCycling;
        this.minValue = sequence.minValue;
        this.maxValue = sequence.maxValue;
        this.grants = SequenceGrant.reparent(sequence.grants, this);
    }

    /** Create a new sequence from explicit parameters */
    public Sequence(Schema schema, String name, long start, long incrementBy, long cache, boolean isCycling, Long minValue, Long maxValue) {
        grants = new HashSet<>();
        this.schema = schema;
        this.name = name;
        this.startValue = start;
        this.incrementBy = incrementBy;
        this.cache = cache;
        this.isCycling = isCycling;
        if (minValue != null) {
            this.minValue = minValue;
        }
        if (maxValue != null) {
            this.maxValue = maxValue;
        }
        schema.addDdlSequence(this);
    }

    /**
     * Runs two queries: the first reads relacl from the sequence's pg_class row to load grants,
     * the second reads start_value and increment_by. Only those two values are read, so cache,
     * bounds and cycle keep their defaults.
     */
    public void buildPostgresqlSequence(Connection connection, int serverVersion) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("select relacl "
                + "from pg_class c "
                + "inner join pg_namespace ns on c.relnamespace = ns.oid and ns.nspname = ? and c.relname = ?")) {
            ps.setString(1, schema.name);
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();

            boolean gotRow = rs.next();
            assert (gotRow);
            Object acl = rs.getObject(1);
            if (acl != null) {
                grants.addAll(SequenceGrant.fromAcl(this, acl.toString()));
            }
            gotRow = rs.next();
            assert (!gotRow);
        }

        String query;
        // Below version 10 the values come from the sequence relation itself, named through
        // toString; from 10 on the pg_sequences view is filtered by schema, e.g. 9 takes the first
        // query and 14 the second.
        if (serverVersion < 10) {
            query = "select start_value, increment_by from " + this;
        } else {
            query = "select start_value, increment_by from pg_sequences where sequencename = '" + StringUtil.sqlIdentifier(this.name) +
                    "' and schemaname = ?";
        }
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            if (serverVersion >= 10) {
                stmt.setString(1, schema.name);
            }
            ResultSet rs = stmt.executeQuery();
            boolean gotRow = rs.next();
            assert (gotRow);
            startValue = rs.getLong("start_value");
            incrementBy = rs.getLong("increment_by");
        }
    }

    public void create(Sql sql) {
        sql.addExecute(addSequenceSql());
        for (Grant grant : grants) {
            sql.addExecute(grant.createSql());
        }
    }

    public String addSequenceSql() {
        // E.g. incrementBy 1, startValue 1, cache 20, no bounds and no cycling gives "create
        // sequence <schema>.<name> increment by 1 start with 1 cache 20".
        StringBuilder sb = new StringBuilder("create sequence " + this + " increment by " + incrementBy + " start with " + startValue);
        if (cache > 1) {
            sb.append(" cache ").append(cache);
        }
        if (minValue != null) {
            sb.append(" minvalue ").append(minValue);
        }
        if (maxValue != null) {
            sb.append(" maxvalue ").append(maxValue);
        }
        if (isCycling) {
            sb.append(" cycle ");
        }
        return sb.toString();
    }


    public void drop(Sql sql) {
        sql.addExecute("drop sequence " + this);
    }

    @Override
    public String toString() {
        return schema + "." + StringUtil.sqlIdentifier(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Sequence) {
            Sequence seq = (Sequence) obj;
            // Equality and hashCode use only the name, so same-named sequences in different
            // schemas are equal.
            return seq.name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void addGrant(Sql sql, SequenceGrant grant) {
        // Don't add grants that are already present.
        assert (!grants.contains(grant));
        sql.addExecute(grant.createSql());
        if (!sql.isDryRun()) {
            grants.add(grant);
        }
    }

    public void dropGrant(Sql sql, SequenceGrant grant) {
        assert (grants.contains(grant));
        sql.addExecute(grant.dropSql());
        if (!sql.isDryRun()) {
            grants.remove(grant);
        }
    }

    public static Set<Sequence> reparent(Set<Sequence> sequences, Schema schema) {
        Set<Sequence> reparentedSequences = new HashSet<>(sequences.size());
        for (Sequence sequence : sequences) {
            // The copies are made by the reparenting constructor and are not registered with the
            // target schema.
            reparentedSequences.add(new Sequence(schema, sequence));
        }
        return reparentedSequences;
    }

    public boolean hasSameParametersAs(Sequence s) {
        // Compares only incrementBy; start, cache, bounds and cycle are ignored.
        return this.incrementBy == s.incrementBy;
    }
}
