/*
 * Registers an empty-string SQL literal as the default for the wifi_mac_address column of the
 * device table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddWifiMacAddressToDevices extends SimpleUpgrader {
	public AddWifiMacAddressToDevices() {
		super(new DefaultValueSet.DefaultValueEntry("device", "wifi_mac_address", "''"));
	}
}
