/*
 * Hands the base SimpleUpgrader a single default value entry, setting the
 * v500_device_profile_mobile_network_connection flag of installation_flags to D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class V500MobileNetworkConnectionFlag
    extends SimpleUpgrader
{
    public V500MobileNetworkConnectionFlag()
    {
        super( new DefaultValueSet.DefaultValueEntry( "installation_flags",
                                      "v500_device_profile_mobile_network_connection",
                                      D._false() ) );
    }
}
