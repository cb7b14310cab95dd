/*
 * Renames the wifi_profile table's enable_rtsp column to enable_live_streaming. It declares
 * wifi_profile as restructured and answers the rename hook with the new name for that column
 * alone; other columns defer to the base upgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameEnableRtspToEnableLiveStreamingInWifiProfile
    extends AbstractUpgrader
{
    /**
     * Used by both the column match and the restructured-table list.
     */
    private static final String WIFI_PROFILE_TABLE = "wifi_profile";

    @Override
    public String getRenamedColumnName( Table currentTable, Column currentColumn )
    {
        if ( currentColumn.namesMatch( currentTable, WIFI_PROFILE_TABLE, "enable_rtsp" ) )
        {
            return "enable_live_streaming";
        }
        return super.getRenamedColumnName( currentTable, currentColumn );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables( WIFI_PROFILE_TABLE );
    }
}
