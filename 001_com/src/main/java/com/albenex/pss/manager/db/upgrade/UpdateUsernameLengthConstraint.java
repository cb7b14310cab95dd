/*
 * On SQL Server only, redefines audit_user.user_name and domain_user.username as nvarchar(255). It
 * lists those two tables as restructured and returns the new type for exactly those two columns.
 * On other databases both overrides defer to the base upgrader, so nothing changes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class UpdateUsernameLengthConstraint
    extends AbstractUpgrader
{
    @Override
    public AlteredColumnType getAlteredColumnType( Table currentTable, Column currentColumn )
    {
        if ( DatabaseType.get() == DatabaseType.SQLSERVER
               && ( currentColumn.namesMatch( currentTable, "audit_user", "user_name" )
                    || currentColumn.namesMatch( currentTable, "domain_user", "username" ) ) )
        {
            // Both columns receive the same definition: JDBC type Types.NVARCHAR with the literal
            // type text nvarchar(255), and null as the final argument.
            return new AlteredColumnType( currentTable, currentColumn, Types.NVARCHAR, "nvarchar(255)", null );
        }
        return super.getAlteredColumnType( currentTable, currentColumn );
    }
    
    @Override
    public String[] getNamesOfRestructuredTables()
    {
        if ( DatabaseType.get() == DatabaseType.SQLSERVER )
        {
            return namesOfRestructuredTables( "audit_user", "domain_user" );
        }
        else 
        {
            return super.getNamesOfRestructuredTables();
        }
    }
}
