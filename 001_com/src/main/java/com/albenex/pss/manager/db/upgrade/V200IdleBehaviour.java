/*
 * Passes the base SimpleUpgrader one default value entry that sets the
 * v200_device_profile_idle_behaviour_correct flag in installation_flags to D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class V200IdleBehaviour
    extends SimpleUpgrader
{
    public V200IdleBehaviour()
    {
        super( new DefaultValueSet.DefaultValueEntry( "installation_flags",
                                      "v200_device_profile_idle_behaviour_correct",
                                      D._false() ) );
    }
}
