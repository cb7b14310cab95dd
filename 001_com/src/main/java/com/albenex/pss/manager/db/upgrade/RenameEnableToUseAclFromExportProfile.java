/*
 * Renames export_profile.enabled to acl_enabled and adjusts its values around the restructure. The
 * pre step rewrites the old enabled column, and the post step writes the new acl_enabled column,
 * so each query must keep the column name of its own phase.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class RenameEnableToUseAclFromExportProfile
    extends SimpleUpgrader
{
    public RenameEnableToUseAclFromExportProfile()
    {
        super();
    }

    @Override
    public String getRenamedColumnName( Table currentTable, Column currentColumn )
    {
        if ( currentColumn.namesMatch( currentTable, "export_profile", "enabled" ) )
        {
            return "acl_enabled";
        }
        return super.getRenamedColumnName( currentTable, currentColumn );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables( "export_profile" );
    }

    @Override
    public void doPreUpgradeOperations( Sql sql )
        throws SQLException
    {
        // There is no where clause, so every export_profile row is rewritten with the expression
        // D.invertBool builds from enabled.
        sql.addExecute( "update export_profile set enabled = " + D.invertBool( "enabled" ) );
        super.doPreUpgradeOperations( sql );
    }

    @Override
    public void doPostUpgradeOperations( Sql sql )
        throws SQLException
    {
        // The subquery is correlated: id is the outer export_profile row's id. A profile with at
        // least one export_profile_acl row holding a non-null trustee_id is set to D._true(),
        // whatever the pre step left; other profiles keep that value.
        sql.addExecute( "update export_profile set acl_enabled = " + D._true()
                        + " where (select count (trustee_id) from export_profile_acl where id = export_profile_id) > 0" );
        super.doPostUpgradeOperations( sql );
    }
}
