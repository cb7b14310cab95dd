/*
 * Renames the settings table's companion_app_settings column to mobile_app_settings. It declares
 * settings as restructured, and the rename hook returns the new name for that one column only.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameCompanionAppSettingsToMobileAppSettings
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
        if ( currentColumn.namesMatch( currentTable, "settings", "companion_app_settings" ) )
        {
            return "mobile_app_settings";
        }
        // Every other column, in settings or elsewhere, gets the base upgrader's answer.
        return super.getRenamedColumnName( currentTable, currentColumn );
    }
}
