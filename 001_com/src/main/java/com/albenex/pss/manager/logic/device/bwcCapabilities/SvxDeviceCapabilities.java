/*
 * Capabilities for the SVX device family. All behaviour comes from BwcCommonDeviceCapabilities,
 * including the agent capabilities and device capability set handed to the constructor. Only
 * getFamily is set here, to report SVX.
 */
package com.albenex.pss.manager.logic.device.bwcCapabilities;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;

/**
 * Provides a simple default implementation of DeviceCapabilities for SVX
 * devices.
 * 
 * 
 */
public class SvxDeviceCapabilities extends BwcCommonDeviceCapabilities {

	public SvxDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities) {
		super(agentCapabilities, deviceCapabilities);
	}

	@Override
	public DeviceProfileFamily getFamily() {
		return DeviceProfileFamily.SVX;
	}
}
