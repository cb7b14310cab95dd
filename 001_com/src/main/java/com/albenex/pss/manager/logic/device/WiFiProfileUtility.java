package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.WifiNetworkBase;
import com.albenex.pss.manager.webserver.api.dto.WifiNetworkAdtoBase;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiProfileUtility {

	/**
	 * WiFi key text is never exported from the database. Therefore to copy WiFi profiles
	 * between databases (e.g. for a site disconnection a routine is provided
	 * to copy existing matching/authorized SSIDs from the old database into the
	 * new profiles).
	 * 
	 * @param newWifiProfiles WiFi profiles to copy WiFi keys into.
	 * @param wifiNetworksCopy Copy of existing WiFi networks.
	 */
	public static void copyWiFiNetworks(List<WifiNetworkAdtoBase> newWifiProfiles, List<WifiNetworkBase> wifiNetworksCopy) {
		// Build map of current ssids and their key texts ... 
		final Map<String,String> ssidToKeyMap = new HashMap<>();
		for (final WifiNetworkBase wifiProfile : wifiNetworksCopy) {
			// SSIDs are stored as UTF-8 bytes and converted to strings so they match the string
			// SSIDs on the new profiles. If two stored networks share an SSID, the later one's key
			// wins.
			ssidToKeyMap.put(StringUtil.fromUtf8(wifiProfile.getSsid()), wifiProfile.getKeyText());
		}
		// Now for each new profile, apply existing entries if available and not replacing existing WiFi Key Texts ...
		for (final WifiNetworkAdtoBase wifiProfile : newWifiProfiles) {
			// Only an empty key or the "-(noChange)-" marker is filled in. A key text typed into
			// the new profile is never overwritten.
			if (StringUtil.isEmpty(wifiProfile.keyText) || "-(noChange)-".equals(wifiProfile.keyText)) {
				final String keyText = ssidToKeyMap.get(wifiProfile.ssid);
				// A new profile whose SSID has no stored network keeps its empty key or marker
				// unchanged.
				if (keyText != null) {
					wifiProfile.keyText = keyText;
				}
			}
		}
	}
	
}
