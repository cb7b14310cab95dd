package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

/**
 * This upgrade switches the Certificate table in the following way: - The
 * 'type' column is removed from the table - New 'certificate_type_mapping' join
 * table is created and backfilled with the existing type information from the
 * certificate table.
 *
 */
public class SupportCertificatesWithMultipleTypes
    extends AbstractUpgrader
{
    /**
     * Copies each certificate's id and type to a temporary table before the restructure drops the
     * type column.
     */
    @Override
    public void doPreUpgradeOperations( Sql sql )
        throws SQLException
    {
        // The copy has to run in this pre step, because the type values are gone by the time the
        // post step runs.
        super.doPreUpgradeOperations( sql );
        sql.addExecute( D.selectIntoTemporaryTable( "certificate_type_tmp",
                                                    "c.id AS certificate_id, " +
                                                               "c.type AS certificate_type ")
                        + "FROM certificate c" );
        // The statistics on the temporary table are refreshed after it is filled.
        sql.addExecute( D.updateTempTableStats( "certificate_type_tmp" ) );
    }

    @Override
    public void doPostUpgradeOperations( Sql sql )
        throws SQLException
    {
        super.doPostUpgradeOperations( sql );
        // The temporary table name is resolved through D again, so it matches the name used when
        // the table was created.
        String certificateTypeTmp = D.tmpTable( "certificate_type_tmp" );
        // Gives each certificate one mapping row holding its former type. A certificate with a
        // null type still gets a row.
        sql.addExecute( "INSERT INTO certificate_type_mapping "
                        + "(certificate_id, certificate_type) "
                        + "SELECT certificate_id, certificate_type FROM " + certificateTypeTmp );
        // The temporary table is dropped only after the copy, so the type data exists in one of
        // the two places at every step.
        sql.addExecute( "DROP TABLE " + certificateTypeTmp );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables( "certificate" );
    }

    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects( "certificate_type_mapping" );
    }

    @Override
    public String getRenamedColumnName( Table currentTable, Column currentColumn )
    {
        // The type column is dropped; its values are moved to certificate_type_mapping
        if ( currentColumn.namesMatch( currentTable, "certificate", "type" ) )
        {
            // A null name drops the column instead of renaming it.
            return null;
        }
        return super.getRenamedColumnName( currentTable, currentColumn );
    }
}
