/*
 * Identifies a WiFi network by interface MAC and SSID, with equality and hashing on that pair.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class WifiESSId implements Serializable {
	private static final long serialVersionUID = 7855569929235412281L;
	
	private String interfaceMac;
	private WifiSSID ssid;

	protected WifiESSId() { }

	public WifiESSId(String interfaceMac, WifiSSID ssid) {
		this.interfaceMac = interfaceMac;
		this.ssid = ssid;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares via getters against the other object's values; both fields must be non-null
		// here.
		return this == obj || obj instanceof WifiESSId && interfaceMac.equals(((WifiESSId) obj).getInterfaceMac())
			&& ssid.equals(((WifiESSId) obj).getSsid());
	}

	@Override
	public int hashCode() {
		return interfaceMac.hashCode() + ssid.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints the MAC and SSID separated by "/".
		return interfaceMac + "/" + ssid;
	}

	public String getInterfaceMac() {
		return interfaceMac;
	}

	public WifiSSID getSsid() {
		return ssid;
	}

	public void setSsid(WifiSSID ssid) {
		this.ssid = ssid;
	}
}
