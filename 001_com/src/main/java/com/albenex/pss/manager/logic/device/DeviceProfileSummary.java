/*
 * Holds the names and deleted flags of a device's device, wifi and vehicle network profiles, plus
 * the device profile family, as a value object compared field by field.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.util.ObjectUtil;

/**
 * Summary of the profiles assigned to a device.
 */
public class DeviceProfileSummary {
	public String deviceProfileName;
	public DeviceProfileFamily deviceProfileFamily;
	public boolean deviceProfileDeleted;
	public String wifiProfileName;
	public boolean wifiProfileDeleted;
	public String vehicleNetworkProfileName;
	public boolean vehicleNetworkProfileDeleted;

	public DeviceProfileSummary(String deviceProfileName, boolean deviceProfileDeleted, DeviceProfileFamily deviceProfileFamily,
								String wifiProfileName, boolean wifiProfileDeleted,
								String vehicleNetworkProfileName, boolean vehicleNetworkProfileDeleted) {
		this.deviceProfileName = deviceProfileName;
		this.deviceProfileDeleted = deviceProfileDeleted;
		this.deviceProfileFamily = deviceProfileFamily;
		this.wifiProfileName = wifiProfileName;
		this.wifiProfileDeleted = wifiProfileDeleted;
		this.vehicleNetworkProfileName = vehicleNetworkProfileName;
		this.vehicleNetworkProfileDeleted = vehicleNetworkProfileDeleted;
	}

	/**
	 * Builds a summary with no wifi profile: a null wifi name and a false wifi deleted flag. A
	 * null device or vehicle network profile also gives a null name and a false deleted flag.
	 */
	public static DeviceProfileSummary forWatchguard(DeviceProfileFamily deviceProfileFamily,
											   DeviceProfile deviceProfile, VehicleNetworkProfile vehicleNetworkProfile) {
		return new DeviceProfileSummary(deviceProfile != null ? deviceProfile.getName() : null,
				deviceProfile != null ? deviceProfile.isDeleted() : false,
				deviceProfileFamily,
				null,
				false,
				vehicleNetworkProfile != null ? vehicleNetworkProfile.getName() : null,
				vehicleNetworkProfile != null ? vehicleNetworkProfile.isDeleted() : false);
	}

	@Override
	public int hashCode() {
		// Hashes only the family and the three names, leaving out the deleted flags. Equal
		// summaries still hash alike, but two that differ only in a deleted flag share a hash
		// while being unequal.
		return ObjectUtil.hashCode(deviceProfileName, deviceProfileFamily,
				wifiProfileName, vehicleNetworkProfileName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		} else {
			DeviceProfileSummary other = (DeviceProfileSummary)obj;
			// The family is compared with ==, so two summaries match only when they hold the same
			// family object. Every name and every deleted flag must also agree.
			return
					deviceProfileFamily == other.deviceProfileFamily &&
					ObjectUtil.areEqual(deviceProfileName, other.deviceProfileName) &&
					deviceProfileDeleted == other.deviceProfileDeleted &&
					ObjectUtil.areEqual(wifiProfileName, other.wifiProfileName) &&
					wifiProfileDeleted == other.wifiProfileDeleted &&
					ObjectUtil.areEqual(vehicleNetworkProfileName, other.vehicleNetworkProfileName) &&
					vehicleNetworkProfileDeleted == other.vehicleNetworkProfileDeleted;
		}
	}

}
