package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DatabaseType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// This class doesn't know anything about Hibernate mappings
public class SchemaGrant extends Grant {
    Schema schema;

    /** Connect a ACL entry. */
    SchemaGrant(Schema schema, Grant grant) {
        super(grant);
        this.schema = schema;
    }

    /** Translate a PostgreSQL ACL value into a list of grants */
    static List<SchemaGrant> fromAcl(Schema schema, String acl) {
        List<Grant> grants = Grant.fromAcl(acl);
        List<SchemaGrant> schemaGrants = new ArrayList<>(grants.size());
        for (Grant grant : grants) {
            schemaGrants.add(new SchemaGrant(schema, grant));
        }
        return schemaGrants;
    }

    @Override
    protected String getTarget() {
        return "schema " + schema;
    }

    public static Set<SchemaGrant> reparent(Set<SchemaGrant> grants, Schema schema) {
        // Copies each grant onto the new schema so getTarget names the new parent.
        Set<SchemaGrant> reparentedGrants = new HashSet<>(grants.size());
        for (Grant grant: grants) {
            reparentedGrants.add(new SchemaGrant(schema, grant));
        }
        return reparentedGrants;
    }

    /**
     * Only an empty grant set is filled in; any existing grant, however few, leaves the set
     * unchanged. On non-Postgres databases nothing is added.
     */
    public static void addBasicSchemaGrantsToSchemaIfMissing(Schema schema) {
        if (schema.grants.isEmpty()) {
            // If there are no grant defined on the schema by default we add permission "for PUBLIC"
            List<SchemaGrant> grants = new ArrayList<>();
            if (DatabaseType.get() == DatabaseType.POSTGRES) {
                grants.add(new SchemaGrant(schema, new Grant(Privilege.CREATE, "PUBLIC")));
                grants.add(new SchemaGrant(schema, new Grant(Privilege.USAGE, "PUBLIC")));
            }
            for (SchemaGrant grant : grants) {
                schema.addDdlSchemaGrant(grant);
            }
        }
    }

}
