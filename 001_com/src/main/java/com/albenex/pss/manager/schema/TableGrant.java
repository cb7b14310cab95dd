/*
 * Grant tied to one table: its target renders as "table" followed by the table's SQL reference.
 * Equality and hash add the table to the inherited grant fields. reparent copies a set of grants
 * onto another table, keeping each grant's inherited fields.
 */
package com.albenex.pss.manager.schema;

import java.util.HashSet;
import java.util.Set;

class TableGrant extends Grant{
    Table table;

    TableGrant(Table table, Privilege privilege, String grantee) {
        super(privilege, grantee);

        this.table = table;
    }

    public TableGrant(Table table, Grant grant) {
        super(grant);

        this.table = table;
    }

    @Override
    protected String getTarget() {
        return "table " + table;
    }

    public static Set<TableGrant> reparent(Set<TableGrant> grants, Table table) {
        Set<TableGrant> reparentedGrants = new HashSet<TableGrant>(grants.size());
        for (Grant grant : grants) {
            reparentedGrants.add(new TableGrant(table, grant));
        }

        return reparentedGrants;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj instanceof TableGrant) {
            TableGrant grant = (TableGrant)obj;
            // Grants on tables with the same name compare equal when the inherited fields match,
            // since Table equality uses only the name.
            return grant.table.equals(this.table) && super.equals(obj);
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + table.hashCode();
    }

}
