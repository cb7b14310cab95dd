/*
 * Handle through which the host pushes a device's state to the agent (configuration, upgrade
 * progress, location, charge state, file listings and custom status) and sends touch-assign blobs.
 */
package com.albenex.devAgent;

import com.google.gson.JsonObject;

import java.util.List;

public interface DevAgentDevice {
	void setConfigInfo(String name, String configOpaque, String assignmentOpaque, String shareableKeyPublicOpaque, DevAgentDeviceCustomInfo customInfo, JsonObject blePairings);
	void setUpgradeStatus(DevAgentUpgradeState upgradeState, int upgradePercent);
	void setLocation(boolean valid, int accuracy, String provider, Long waitSeconds);
	void setChargeStatus(DevAgentDeviceChargeStatus chargeStatus);
	void setFiles(List<DevAgentFile> files);
	void addFiles(List<DevAgentFile> files);
	void removeFiles(List<DevAgentFile> file);
	
	/**
	 * The status type is opaque here; the DevAgentCustomStatusHandler given in
	 * DevAgentDeviceSetupConfig creates and compares these objects.
	 */
	void setCustomStatus(Object customStatus);
	void sendTouchAssign(String blob);
}
