/*
 * Holds one WiFi adapter's MAC, enable flag and power mode; the fields are protected so
 * WifiConfiguration in the same package can read enable.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class WifiInterfaceEnable implements Serializable {

	private static final long serialVersionUID = 2046612941076577329L;

	protected String mac;
	protected boolean enable;
	protected WifiPowerMode powerMode;

	protected WifiInterfaceEnable() {}
	
	public WifiInterfaceEnable(String adapterAddress, boolean enable, WifiPowerMode powerMode) {
		this.mac = adapterAddress;
		this.enable = enable;
		this.powerMode = powerMode;
	}
}
