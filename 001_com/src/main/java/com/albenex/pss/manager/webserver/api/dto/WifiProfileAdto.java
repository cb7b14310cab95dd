/*
 * Builds the API view of a WiFi profile. The constructor copies the profile flags and the
 * user-network behaviour. It wraps each network with its behaviour in a WifiNetworkAdto, passing
 * includePassword through, and then inserts a placeholder entry at the profile's user-network
 * position. The allowed actions are flattened to a string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.WifiProfileAllowedActions;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class WifiProfileAdto {
	public static String IMPORT_PURPOSE_TYPE = "wifiProfile";
	
	public Long id;
	public String name;
	public boolean isDefault;
	public List<WifiNetworkAdto> networks;
	public boolean enableLiveStreaming;
	public boolean enableWifiDownload;
	public String settingOverrides;
	
	public boolean userNetworkStreamingEnabled;
	public boolean userNetworkUploadEnabled;
	public boolean userNetworkDockingAllowed;
	public boolean userNetworkPss4StreamingEnabled;
	public boolean userNetworkPss4UploadEnabled;
	public boolean userNetworkPss4DockingAllowed;

	public boolean streamingServerEnabled;
	
	public Long copyFromId;
	public String allowedActions;
    public boolean lteEnabled;
	public String _import_purpose;
	
	protected WifiProfileAdto() {}
	
	public WifiProfileAdto(WifiProfile profile, WifiProfile defaultProfile, WifiProfileAllowedActions allowedActions, boolean includePassword){
		this.id = profile.getId();
		this.name = profile.getName();
		// A profile counts as default when it equals the given default profile; a null default
		// makes this false.
		this.isDefault = ObjectUtil.areEqual(profile, defaultProfile);
		this.enableLiveStreaming = profile.getEnableLiveStreaming();
		this.enableWifiDownload = profile.getEnableWifiDownload();
		this.settingOverrides = profile.getSettingOverrides();
		// getUserNetworkBehaviour must be non-null; it is read six times for the six user-network
		// flags.
		this.userNetworkStreamingEnabled = profile.getUserNetworkBehaviour().isStreamingEnabled();
		this.userNetworkUploadEnabled = profile.getUserNetworkBehaviour().isUploadEnabled();
		this.userNetworkDockingAllowed = profile.getUserNetworkBehaviour().isDockingAllowed();
		this.userNetworkPss4StreamingEnabled = profile.getUserNetworkBehaviour().isPss4StreamingEnabled();
		this.userNetworkPss4UploadEnabled = profile.getUserNetworkBehaviour().isPss4UploadEnabled();
		this.userNetworkPss4DockingAllowed = profile.getUserNetworkBehaviour().isPss4DockingAllowed();
		this.streamingServerEnabled = profile.getStreamingServerEnabled();
        this.lteEnabled = profile.isLteEnabled();
		this.allowedActions = allowedActions.asString();
		
		this.networks = new ArrayList<>();
		// Network order follows the profile, so the placeholder index below refers to this order.
		for(WifiNetworkWithBehaviour network : profile.getNetworks()) {
			this.networks.add(new WifiNetworkAdto(network.getNetwork(), network.getBehaviour(), includePassword));
		}
		// Add a pseudo entry to indicate where user networks should be inserted
		if(profile.getUserNetworkPosition() != null) {
			WifiNetworkAdto userNetworkPlaceholder = new WifiNetworkAdto();
			userNetworkPlaceholder.isUserNetworksPlaceholder = true;
			// The position must lie between 0 and the number of networks. With 3 networks and
			// position 1, the placeholder becomes the second of 4 entries.
			networks.add(profile.getUserNetworkPosition().intValue(), userNetworkPlaceholder);
		}
	}
	
}
