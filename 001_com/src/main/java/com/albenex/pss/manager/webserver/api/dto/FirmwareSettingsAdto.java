/*
 * Copies the firmware auto-upgrade flags, the DC upgrade window and the use-latest default out of
 * Settings into public fields; the settings and the readonly flag also go to BaseSettingsAdto.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class FirmwareSettingsAdto extends BaseSettingsAdto {
	
	public boolean autoUpgradeEnabled;
	public boolean vehicleAutoUpgradeEnabled;
	
	public boolean dcAutoUpgradeEnabled;
	public boolean canSeeEcAutoUpgradeSettings;
	public boolean ecAutoUpgradeEnabled;	
	
	public boolean useLatestByDefault;
	
	public int dcAutoUpgradeWindowStartTime;
	public int dcAutoUpgradeWindowEndTime;
	
	public FirmwareSettingsAdto(Settings systemSettings, boolean canSeeEcAutoUpgradeSettings, boolean readonly)
	{
		super(systemSettings, readonly);
		
		autoUpgradeEnabled = systemSettings.isFirmwareAutoUpgradeEnabled();
		vehicleAutoUpgradeEnabled = systemSettings.isFirmwareVehicleAutoUpgradeEnabled();
		dcAutoUpgradeEnabled = systemSettings.isDcAutoUpgradeEnabled();
		dcAutoUpgradeWindowStartTime = systemSettings.getDcAutoUpgradeWindowStartTime();
		dcAutoUpgradeWindowEndTime = systemSettings.getDcAutoUpgradeWindowEndTime();
		// canSeeEcAutoUpgradeSettings comes from the caller, while ecAutoUpgradeEnabled is copied
		// from the settings whether or not that flag is set.
		this.canSeeEcAutoUpgradeSettings = canSeeEcAutoUpgradeSettings;
		ecAutoUpgradeEnabled = systemSettings.isEcAutoUpgradeEnabled();
		useLatestByDefault = systemSettings.getFirmwareUseLatestByDefault();		
	}
}
