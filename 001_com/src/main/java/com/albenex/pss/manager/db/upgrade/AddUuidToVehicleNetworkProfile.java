/*
 * Registers with SimpleUpgrader a uuid column entry for vehicle_network_profile, built by
 * DefaultValueEntry.newUuid instead of a literal default value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUuidToVehicleNetworkProfile extends SimpleUpgrader {

    public AddUuidToVehicleNetworkProfile() {
        super(
            DefaultValueSet.DefaultValueEntry.newUuid("vehicle_network_profile", "uuid")
        );
    }
}
