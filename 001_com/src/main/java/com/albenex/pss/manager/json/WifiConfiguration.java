/*
 * Holds the WiFi interface and network lists; disabled() gives one disabled interface and no
 * networks.
 */
package com.albenex.pss.manager.json;

import java.util.Collections;
import java.util.List;

public class WifiConfiguration {
	public List<WifiInterfaceEnable> interfaces;
	public List<WifiESS> networks;
	
	public static WifiConfiguration disabled() {
		WifiConfiguration wifi = new WifiConfiguration();
		wifi.interfaces = Collections.singletonList(new WifiInterfaceEnable(null, false, null));
		wifi.networks = Collections.emptyList();
		return wifi;
	}
	
	public boolean isEnabled() {
		// Only the first interface decides; a null or empty list counts as disabled.
		return interfaces != null && interfaces.size() >= 1 && interfaces.get(0).enable;
	}
}
