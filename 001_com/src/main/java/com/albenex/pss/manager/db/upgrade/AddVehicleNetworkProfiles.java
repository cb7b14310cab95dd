/*
 * Its single override names vehicle_network_profile as the one object for the AbstractUpgrader
 * base to add.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddVehicleNetworkProfiles extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("vehicle_network_profile");
    }
}
