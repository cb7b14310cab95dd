/*
 * M500 capabilities with the family reported as M500E and auto-upgrade turned off. Everything else
 * is inherited from M500DeviceCapabilities.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;

public class M500EDeviceCapabilities extends M500DeviceCapabilities {

	public M500EDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities) {
		super(agentCapabilities, deviceCapabilities);
	}

	@Override
	public DeviceProfileFamily getFamily() {
		return DeviceProfileFamily.M500E;
	}

	@Override
	public boolean hasAutoUpgrade() {
		// Reports false, overriding whatever value the inherited classes would give.
		return false;
	}

}
