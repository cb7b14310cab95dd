package com.albenex.pss.manager.logic.device.bwcCapabilities;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.logic.device.BaseAgentDeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;

/**
 * Shared base for SVX and 700 Series devices. Fixed behaviours are hard-coded here, and the rest
 * come from the device capability set passed in.
 */
public abstract class BwcCommonDeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities, DeviceCapability.Checker {
	private final EnumSet<DeviceCapability> deviceCapabilities;
	
	public BwcCommonDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities) {
		super(agentCapabilities);
		this.deviceCapabilities = deviceCapabilities;
	}
	
	@Override
	public boolean willFetchConfig() {
		return true;
	}

	@Override
	public boolean willSelfUpgrade() {
		return true;
	}

	@Override
	public boolean hasWifi() {
		// TODO find a better way of determining this capability. This is only correct if all of the svx or 700 devices support wifi.
		return true;
	}

	@Override
	public boolean hasLte() {
		// TODO find a better way of determining this capability. This is only correct if all of the svx or 700 devices support lte.
		return true;
	}

	@Override
	public boolean supportRatf() {
		return hasCapability(DeviceCapability.ratf);
	}

	@Override
	public boolean supportStateCapture() {
		return hasCapability(DeviceCapability.stateCapture);
	}

	@Override
	public long getDefaultMaxDownloadBandwidthBps() {
		// Zero is returned as the default download bandwidth for these families.
		return 0;
	}

	@Override
	public boolean hasTouchAssign() {
		return false;
	}

	@Override
	public boolean hasServiceRequired() {
		return false;
	}

	@Override
	public boolean canRemoteControlRecording() {
		return hasCapability(DeviceCapability.rec_ctl);
	}

	/**
	 * Every capability-based answer in this class goes through this check against the set supplied
	 * at construction.
	 */
	@Override
	public boolean hasCapability(DeviceCapability cap) {
		return DeviceCapability.hasCapability(deviceCapabilities, cap);
	}
}
