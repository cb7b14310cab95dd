/*
 * Renames vehicle_network_profile's landchpenabled column to lan_dhcp_enabled. The table is
 * declared as restructured, and the rename hook gives the new name for that single column while
 * all other columns defer to the base upgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameDCHPToDhcpInVehicleNetworkProfile
    extends AbstractUpgrader
{
    /**
     * Both overrides use this constant, so the rename check and the restructured-table list always
     * name the same table.
     */
    private static final String VEHICLE_NETWORK_PROFILE_TABLE = "vehicle_network_profile";

    @Override
    public String getRenamedColumnName( Table currentTable, Column currentColumn )
    {
        if ( currentColumn.namesMatch( currentTable, VEHICLE_NETWORK_PROFILE_TABLE, "landchpenabled" ) )
        {
            return "lan_dhcp_enabled";
        }
        return super.getRenamedColumnName( currentTable, currentColumn );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables( VEHICLE_NETWORK_PROFILE_TABLE );
    }
}
