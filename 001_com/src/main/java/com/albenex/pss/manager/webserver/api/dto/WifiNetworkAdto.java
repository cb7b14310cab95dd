/*
 * Sends one WiFi network of a profile to the API. The base class handles the SSID and key, and
 * this class adds the security type, the signal threshold, the band filters and the per-network
 * behaviour flags. It also acts as the user-network placeholder entry that WifiProfileAdto
 * inserts.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;

public class WifiNetworkAdto extends WifiNetworkAdtoBase {
	public WifiSecurity security;
	/**
	 * Only filled for wpa2_peap_mschapv2 networks.
	 */
	public String identity; 
	public SignalThresholdAdto signalThreshold;
	/**
	 * Set only on the pseudo entry that marks where user networks go in a profile's list.
	 */
	public boolean isUserNetworksPlaceholder;
	public boolean ignore24xxMhz;
	public boolean ignore5xxxMhz;

	public boolean streamingEnabled;
	public boolean uploadEnabled;
	public boolean dockingAllowed;

	public boolean pss4StreamingEnabled;
	public boolean pss4UploadEnabled;
	public boolean pss4DockingAllowed;

	public WifiNetworkAdto() {}
	
	public WifiNetworkAdto(WifiNetwork network, WifiNetworkBehaviour behaviour, boolean includePassword) {
		super(network.getSsid(), network.isHidden(), network.getKeyText(), includePassword);
		this.security = network.getSecurity();
		if(this.security == WifiSecurity.wpa2_peap_mschapv2){
			this.identity = network.getAuthIdentity();
		}
		this.signalThreshold = new SignalThresholdAdto(network.getSignalThreshold());
		this.ignore24xxMhz = network.getIgnore24xxMhz();
		this.ignore5xxxMhz = network.getIgnore5xxxMhz();
		// With no behaviour, all six streaming, upload and docking flags stay false.
		if(behaviour != null) {
			this.streamingEnabled = behaviour.isStreamingEnabled();
			this.uploadEnabled = behaviour.isUploadEnabled();
			this.dockingAllowed = behaviour.isDockingAllowed();
			this.pss4DockingAllowed = behaviour.isPss4DockingAllowed();
			this.pss4UploadEnabled = behaviour.isPss4UploadEnabled();
			this.pss4StreamingEnabled = behaviour.isPss4StreamingEnabled();
		}
	}
	
	@Override
	public String toString() {
		// Shows only the SSID and security type, so the key text is left out of logs.
		return String.format("WifiNetworkAdto{ ssid=%s, sec=%s }", this.ssid, this.security);
	}
}
