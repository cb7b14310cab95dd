package com.albenex.pss.manager.clientserver;

import java.util.EventListener;

public interface DeviceUpgradeCompletionListener extends EventListener {
	/** Called when a device upgrade has completed, successfully or unsuccessfully.
	 *  @param deviceId the upgraded device
	 *  @param error may be {@code null} if the upgrade was successful, or the reason for failure. */
	public void upgradeComplete(String deviceId, DeviceUpgradeError error);
}
