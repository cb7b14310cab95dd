/*
 * Adds two settings for the boundary service: a listen address defaulting to the literal '' and a
 * listen port defaulting to 9082, given as a long.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBoundaryServerListenAddressToSettings extends SimpleUpgrader {

    public AddBoundaryServerListenAddressToSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "boundary_service_listen_address", "''"),
                new DefaultValueSet.DefaultValueEntry("settings", "boundary_service_listen_port", 9082L)
        );
    }
}
