/*
 * Holds the device image list and the auto-upgrade switches for devices, vehicles, dock
 * controllers and "ec" units as one configuration element. The public constructor turns each model
 * DeviceImage into a DeviceImageMetadata and copies the flags and the dock controller upgrade
 * window as given.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceImage;

import java.util.List;
import java.util.stream.Collectors;

public class DeviceImagesConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
	
	private List<DeviceImageMetadata> images;

	private boolean deviceAutoUpgrade;
	private boolean vehicleAutoUpgrade;
	private boolean dcAutoUpgrade;
	private boolean ecAutoUpgrade;
	private int     dcAutoUpgradeWindowStartTime;
	private int     dcAutoUpgradeWindowEndTime;
	
	/**
	 * Leaves images null, every flag false and both window times 0.
	 */
	protected DeviceImagesConfigurationMetadata() {
	}
	
	/**
	 * The parameter order (dc flag and window before the ec and vehicle flags) is not the field
	 * order, so callers passing booleans by position must follow this signature.
	 */
	public DeviceImagesConfigurationMetadata(List<DeviceImage> images,
			  								 boolean deviceAutoUpgrade,
			  								 boolean dcAutoUpgrade,
			  								 int dcAutoUpgradeWindowStartTime,
			  								 int dcAutoUpgradeWindowEndTime,
			  								 boolean ecAutoUpgrade,
			  								 boolean vehicleAutoUpgrade) {
		// images must be non-null; the mapped list keeps the input order, and an empty input gives
		// an empty list.
		this.images = images.stream().map(DeviceImageMetadata::new).collect(Collectors.toList());
		this.deviceAutoUpgrade               = deviceAutoUpgrade;
		this.dcAutoUpgrade                   = dcAutoUpgrade;
		this.dcAutoUpgradeWindowStartTime    = dcAutoUpgradeWindowStartTime;
		this.dcAutoUpgradeWindowEndTime      = dcAutoUpgradeWindowEndTime;
		this.ecAutoUpgrade 	 				 = ecAutoUpgrade;
		this.vehicleAutoUpgrade 			 = vehicleAutoUpgrade;

		}

	public List<DeviceImageMetadata> getImages() { return images; }

	public boolean isDeviceAutoUpgrade() { return deviceAutoUpgrade; }
	public boolean isVehicleAutoUpgrade() { 
		return vehicleAutoUpgrade;
	 }
	public boolean isDcAutoUpgrade() { return dcAutoUpgrade; }
	public boolean isEcAutoUpgrade() { 
		return ecAutoUpgrade;
	 }
	
	public int getDcAutoUpgradeWindowStartTime() { return dcAutoUpgradeWindowStartTime; }
	public int getDcAutoUpgradeWindowEndTime() { return dcAutoUpgradeWindowEndTime; }

}
