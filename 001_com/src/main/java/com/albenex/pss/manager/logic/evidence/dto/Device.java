/*
 * Describes a recording device by type, serial number, alias and firmware, and maps a device
 * profile family to a device type.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;

public class Device {
	public DeviceType type;

	public String serialNumber;
	public String alias;

	public String firmware;

	public enum DeviceType {
		VRE,
		Vista,
		V300,
		M500,
		VB400,
		V700,
		V500,
		V200,
		M500E,
		SVX,;
	}

	/**
	 * Seven families map one to one, with VB_400 becoming VB400; VRE, Vista and V300 are never
	 * produced here. Any other family throws IllegalArgumentException naming it. A null family
	 * throws NullPointerException at the switch.
	 */
	public static DeviceType typeFromDeviceProfileFamily(DeviceProfileFamily family) {
		DeviceType type;
		switch (family) {
			case VB_400:
				type = DeviceType.VB400;
				break;
			case M500:
				type = DeviceType.M500;
				break;
			case M500E:
				type = DeviceType.M500E;
				break;
			case V700:
				type = DeviceType.V700;
				break;
			case V500:
				type = DeviceType.V500;
				break;
			case V200:
				type = DeviceType.V200;
				break;
			case SVX:
				type = DeviceType.SVX;
				break;
			default:
				throw new IllegalArgumentException(String.format("Unsupported device family : %s", family));
		}
		return type;
	}
}
