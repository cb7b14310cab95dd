/*
 * Renames the settings table's m500_default_locale column to wg_default_locale. Settings is listed
 * as restructured, and the rename hook answers for that column alone, leaving the others to the
 * base upgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameM500DefaultLocaleSettingToWgDefaultLocale
    extends AbstractUpgrader
{

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables( "settings" );
    }

    @Override
    public String getRenamedColumnName( Table currentTable, Column currentColumn )
    {
        if ( currentColumn.namesMatch( currentTable, "settings", "m500_default_locale" ) )
        {
            return "wg_default_locale";
        }
        return super.getRenamedColumnName( currentTable, currentColumn );
    }
}
