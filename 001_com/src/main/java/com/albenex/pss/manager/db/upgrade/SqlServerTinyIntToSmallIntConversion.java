/*
 * Widens pss_user.origin_flags and video_file.burn_flags to SmallInt, but only when
 * DatabaseType.get() reports SQL Server. On any other database both overrides return the base
 * upgrader's result, so these tables are neither restructured nor altered. The two overrides share
 * the same database check and the OLD_TINYINT_COLUMNS map, so the restructured tables and the
 * altered columns stay consistent.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.MultiList;

public class SqlServerTinyIntToSmallIntConversion
    extends AbstractUpgrader
{
    private static final MultiList<String, String> OLD_TINYINT_COLUMNS = new MultiList<>();
    static
    {
        OLD_TINYINT_COLUMNS.add( "pss_user", "origin_flags" );
        OLD_TINYINT_COLUMNS.add( "video_file", "burn_flags" );
    }

    @Override
    public AlteredColumnType getAlteredColumnType( Table currentTable, Column currentColumn )
    {
        // The database check is evaluated first, so on other databases the map lookup is skipped.
        if ( DatabaseType.get() == DatabaseType.SQLSERVER
                        && OLD_TINYINT_COLUMNS.get( currentTable.getName() ).contains( currentColumn.getName() ) )
        {
            return new AlteredColumnType.SmallInt( currentTable, currentColumn );
        }
        return super.getAlteredColumnType( currentTable, currentColumn );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        if ( DatabaseType.get() == DatabaseType.SQLSERVER )
        {
            return namesOfRestructuredTables( OLD_TINYINT_COLUMNS.keySet().toArray( String[]::new ) );
        }

        return super.getNamesOfRestructuredTables();
    }

}
