package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Sets the "network_profile_update_per_network_streaming_and_offload_flags"
 * installation flag to false, so that the network profile streaming and
 * offload update is still to be done.
 */
public class UpdateNetworkProfileStreamingAndOffload
    extends SimpleUpgrader
{
    /**
     * Writes false to this installation flag as its default, so the update that depends on it
     * still runs later.
     */
    public UpdateNetworkProfileStreamingAndOffload()
    {
        super( new DefaultValueSet.DefaultValueEntry( "installation_flags",
                                      "network_profile_update_per_network_streaming_and_offload_flags",
                                      D._false() ) );
    }
}
