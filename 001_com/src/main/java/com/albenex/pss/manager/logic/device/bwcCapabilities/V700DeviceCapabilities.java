/*
 * Capabilities for the V700 device family. All behaviour comes from BwcCommonDeviceCapabilities,
 * including the agent capabilities and device capability set handed to the constructor. Only
 * getFamily is set here, to report V700.
 */
package com.albenex.pss.manager.logic.device.bwcCapabilities;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;

/**
 * Provides a simple default implementation of DeviceCapabilities for 700 Series
 * devices.
 * 
 * 
 */
public class V700DeviceCapabilities extends BwcCommonDeviceCapabilities {
	public V700DeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities) {
		super(agentCapabilities, deviceCapabilities);
	}

	@Override
	public DeviceProfileFamily getFamily() {
		return DeviceProfileFamily.V700;
	}	
}
