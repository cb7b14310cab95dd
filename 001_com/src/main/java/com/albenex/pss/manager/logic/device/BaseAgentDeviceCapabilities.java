/*
 * Answers device capability queries from the capabilities an external agent registered; remote
 * recording control requires rec_ctl.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.util.ArrayUtil;

public abstract class BaseAgentDeviceCapabilities implements DeviceCapabilities {
	private final ExternalAgentCapability[] agentCapabilities;

	public BaseAgentDeviceCapabilities(ExternalAgentCapability[] agentCapabilities) {
		this.agentCapabilities = agentCapabilities;
	}
	
	@Override
	public boolean canRemoteControlRecording() {
		return isCapabilityRegistered(ExternalAgentCapability.rec_ctl);
	}

	/**
	 * Returns false when no capability array was supplied; otherwise returns whether cap appears
	 * in the array.
	 */
	protected boolean isCapabilityRegistered(ExternalAgentCapability cap) {
		return agentCapabilities != null && ArrayUtil.containsRef(agentCapabilities, cap);
	}
}
