/*
 * Holds one PostgreSQL view's definition and grants, read from the system catalogs, and writes SQL
 * into a Sql batch to create or drop the view and to change its grants. Any other database type is
 * rejected at construction. A copy can be moved to another schema together with its grants.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

class View {
    Schema schema;
    String name;
    String definition;
    /**
     * Filled from the view's ACL, then changed by addGrant and dropGrant only outside dry runs.
     */
    Set<ViewGrant> grants = new HashSet<ViewGrant>();

    View(Schema schema, Connection connection, String name) throws SQLException {
        this.schema = schema;
        this.name = name;
        final DatabaseType dbType = DatabaseType.get();
        if (dbType == DatabaseType.POSTGRES) {
            buildPgsqlView(connection);
        } else {
            throw new IllegalArgumentException("Unsupported Database: " + dbType);
        }
    }
    
    
    /**
     * Copy used when moving a view; the target schema must differ from the source's.
     */
    public View(Schema schema, View view) {
        if (schema.equals(view.schema))
            throw new IllegalArgumentException("Reparenting view to same schema!");
        
        this.schema = schema;
        this.name = view.name;
        this.definition = view.definition;
        this.grants = ViewGrant.reparent(view.grants, this);
    }


    public void buildPgsqlView(Connection connection) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("select definition from pg_views where schemaname = ? and viewname = ?");
        try {
            ps.setString(1, schema.name);
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();
            boolean gotRow = rs.next();
            // Exactly one row is expected for the schema and view name, and these asserts check
            // that only when assertions are enabled.
            assert gotRow;
            definition = rs.getString("definition");
            gotRow = rs.next();
            assert !gotRow;
        } finally {
            ps.close();
        }

        assert definition.endsWith(";");
        // The catalog text ends with a semicolon; it is cut off so the definition can follow
        // "create view ... as" in create.
        definition = definition.substring(0, definition.length() - 1);
        assert !definition.endsWith(";");

        ps = connection.prepareStatement("select relacl from pg_class c inner join pg_namespace ns on c.relnamespace = ns.oid and ns.nspname = ? and c.relname = ?");
        try {
            ps.setString(1, schema.name);
            ps.setString(2, name);
            ResultSet rs = ps.executeQuery();
            boolean gotRow = rs.next();
            assert gotRow;
            final Object acl = rs.getObject(1);
            // A null ACL adds no grants; otherwise its text form is parsed into ViewGrant entries.
            if (acl != null)
                grants.addAll(ViewGrant.fromAcl(this, acl.toString()));
            gotRow = rs.next();
            assert !gotRow;
        } finally {
            ps.close();
        }

    }

    public void create(Sql sql) {
        sql.addExecute("create view " + this + " as " + definition);
        for(Grant grant : grants)
            sql.addExecute(grant.createSql());
    }

    public void drop(Sql sql) {
        sql.addExecute("drop view " + this);
    }

    public String toString() {
        return schema + "." + StringUtil.sqlIdentifier(name);
    }

    /**
     * Compares the name only, so same-named views in different schemas are equal; hashCode matches
     * this.
     */
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(obj instanceof View) {
            View view = (View)obj;
            return view.name.equals(name);
        }

        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    void addGrant(Sql sql, ViewGrant grant) {
        assert !grants.contains(grant);
        sql.addExecute(grant.createSql());
        // In a dry run the SQL is still recorded but the grant set is left as it was.
        if (!sql.isDryRun())
            grants.add(grant);
    }

    public void dropGrant(Sql sql, ViewGrant grant) {
        assert grants.contains(grant);
        sql.addExecute(grant.dropSql());
        if (!sql.isDryRun())
            grants.remove(grant);
    }


    /**
     * Each copy gets the new schema and its own reparented grants.
     */
    public static Set<View> reparent(Set<View> views, Schema schema) {
        Set<View> reparentedViews = new HashSet<View>(views.size());
        for (View view : views) 
            reparentedViews.add(new View(schema, view));

        return reparentedViews;
    }

}
