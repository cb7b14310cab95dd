/*
 * Converts a stored vehicle Wi-Fi network to its API form by passing its SSID, hidden flag, key
 * text and includePassword to WifiNetworkAdtoBase.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VehicleWifiNetwork;

public class VehicleWifiNetworkAdto extends WifiNetworkAdtoBase
{
	public VehicleWifiNetworkAdto(VehicleWifiNetwork network, boolean includePassword)
	{
		super(network.getSsid(), network.isHidden(), network.getKeyText(), includePassword);
	}
}
