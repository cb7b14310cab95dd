/*
 * Gives a short summary of a WiFi profile: id, name, live streaming flag, whether it has networks,
 * and whether user networks are allowed. fromProfile maps a null profile to null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.WifiProfile;

import io.swagger.v3.oas.annotations.media.Schema;

public class WifiProfileNameAdto {
	@Schema(description="Unique identification")
	public long id;
	@Schema(description="Name")
	public String name;
	@Schema(description="Is Live Streaming enabled")
	public Boolean isLiveStreamingEnabled;
	@Schema(description="Does profile contain any WiFi networks")
	public Boolean hasWifiNetworks;
	@Schema(description="Does profile allow user WiFi networks")
	public Boolean isUserWifiAllowed;

	protected WifiProfileNameAdto() {}
	
	public WifiProfileNameAdto(WifiProfile entity){
		this.id = entity.getId();
		this.name = entity.getName();
		this.isLiveStreamingEnabled = entity.getEnableLiveStreaming();
		// True when the profile has at least one configured network.
		this.hasWifiNetworks = entity.getNetworks().size() > 0;
		this.isUserWifiAllowed = entity.getUsesUserSsids();
	}
	
	public static WifiProfileNameAdto fromProfile(WifiProfile profile) {
		return profile != null ? new WifiProfileNameAdto(profile) : null;
	}
}
