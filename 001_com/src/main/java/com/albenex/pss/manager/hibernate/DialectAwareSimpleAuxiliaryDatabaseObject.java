/*
 * Auxiliary create and drop SQL for Hibernate schema generation. The placeholders $int8, $int4 and
 * $timestamp are replaced with DaoSqlDialect type names at the moment the strings are requested,
 * so DatabaseType must be set by then.
 */
package com.albenex.pss.manager.hibernate;

import org.hibernate.boot.model.relational.SimpleAuxiliaryDatabaseObject;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.internal.util.StringHelper;

public class DialectAwareSimpleAuxiliaryDatabaseObject extends SimpleAuxiliaryDatabaseObject {

    private static final long serialVersionUID = 1L;

    private static final DaoSqlDialect D = new DaoSqlDialect();

    public DialectAwareSimpleAuxiliaryDatabaseObject(String sqlCreateString, String sqlDropString ) {
        // only executes on create and drop
        super(null, null, null, new String [] {sqlCreateString}, new String [] {sqlDropString});
    }

    @Override
    public String[] sqlCreateStrings(SqlStringGenerationContext context) {
        return replaceTypes(super.sqlCreateStrings(context));
    }

    @Override
    public String[] sqlDropStrings(SqlStringGenerationContext context) {
        return replaceTypes(super.sqlDropStrings(context));
    }

    public String[] replaceTypes(String[] str) {
        // Edits the array returned by the superclass in place and returns that same array.
        for(int i=0; i< str.length;i++) {
            // <PG-DIFFER>
            str[i] = StringHelper.replace(str[i], "$int8", D.bigInt());
            str[i] = StringHelper.replace(str[i], "$int4", D._int());
            str[i] = StringHelper.replace(str[i], "$timestamp", D.timestamp());
        }
        return str;
    }




}
