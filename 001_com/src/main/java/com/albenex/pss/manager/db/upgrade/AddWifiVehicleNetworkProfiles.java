/*
 * Declares vehicle_network_profile_wifi_network as the one object this upgrade adds, through
 * namesOfAddedObjects.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddWifiVehicleNetworkProfiles extends AbstractUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("vehicle_network_profile_wifi_network");
	}
}
