/*
 * Fixed capability answers for M500 devices, with agent capabilities handled by the base class.
 * Recording control and ratf support are looked up in the DeviceCapability set passed in. The
 * remaining answers are constants, for example: fetches its own config, self-upgrades, vehicle, no
 * Wi-Fi, and family M500.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;

public class M500DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities, DeviceCapability.Checker {

	/**
	 * Held as given. Membership tests go through DeviceCapability.hasCapability, which is also
	 * this class's DeviceCapability.Checker implementation.
	 */
	private final EnumSet<DeviceCapability> deviceCapabilities;

	public M500DeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities) {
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
		return false;
	}

	@Override
	public boolean supportRatf() {
		return hasCapability(DeviceCapability.ratf);
	}

	@Override
	public boolean supportStateCapture() {
		return true;
	}

	@Override
	public DeviceProfileFamily getFamily() {
		return DeviceProfileFamily.M500;
	}

	@Override
	public long getDefaultMaxDownloadBandwidthBps() {
		// Returns the constant 0, unlike the generic class, which delegates this value to the
		// device type.
		return 0;
	}

	@Override
	public boolean isVehicle() {
		return true;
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

	@Override
	public boolean hasCapability(DeviceCapability cap) {
		return DeviceCapability.hasCapability(this.deviceCapabilities, cap);
	}
}
