package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.logic.device.BaseAgentDeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;

import java.util.EnumSet;

// Information about PSS2 device capabilities.
public class Pss2DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities, DeviceCapability.Checker {
	private String hwRev;
	private EnumSet<DeviceCapability> capabilities;

	/**
	 * Creates an instance given a hardware description and set of device capabilities.
	 * @param hardware Details of hardware.
	 * @param capabilities Set of device capabilities.
	 */
	public Pss2DeviceCapabilities(PssHardwareAdto hardware, EnumSet<DeviceCapability> capabilities, ExternalAgentCapability[] agentCapabilities) {
		// A null hardware object gives a null revision, which is passed on to
		// DeviceType.forHwRevision.
		this(hardware == null ? null : hardware.hardwareRevision, capabilities, agentCapabilities);
	}

	/**
	 * Creates an instance given a hardware revision string and devices capabilities.
	 * @param hwRev Hardware revision string.
	 * @param capabilities Set of device capabilities.
	 */
	public Pss2DeviceCapabilities(String hwRev, EnumSet<DeviceCapability> capabilities, ExternalAgentCapability[] agentCapabilities) {
		super(agentCapabilities);
		this.hwRev = hwRev;
		// The set is stored as given, not copied, so later changes to it by the caller change what
		// hasCapability reports.
		this.capabilities = capabilities;
	}

	/**
	 * Determines if this device has wifi support.
	 * @return true if device has wifi, otherwise false.
	 */
	@Override
	public boolean hasWifi() {
		return hasCapability(DeviceCapability.wifi);
	}

	/**
	 * Returns the device profile family for PSS2.
	 */
	@Override
	public DeviceProfileFamily getFamily() {
		return DeviceProfileFamily.VB;
	}

	@Override
	public boolean hasCapability(DeviceCapability cap) {
		return DeviceCapability.hasCapability(capabilities, cap);
	}

	public DeviceType getDeviceType() {
		return DeviceType.forHwRevision(hwRev);
	}

	public static boolean isVrec(DeviceCapabilities caps) {
		// This is false for any capabilities object that is not from PSS2, including null.
		return (caps instanceof Pss2DeviceCapabilities) && ((Pss2DeviceCapabilities) caps).getDeviceType() == DeviceType.VREC;
	}
	
	@Override
	public boolean shouldAutoUpdateProfiles() {
		return true;
	}
	
	@Override
	public long getDefaultMaxDownloadBandwidthBps() {
		// The bandwidth is looked up from the device type on every call, so it depends on hwRev.
		return getDeviceType().getMaxDownloadBandwidth();
	}
}
