/*
 * Host-side callbacks the agent invokes for device work: deleting files, reading custom config,
 * applying full config, idle notification, upgrades and factory reset. Each call returns nothing
 * and reports back through a Runnable or a nested callback interface.
 */
package com.albenex.devAgent;

public interface DevAgentDeviceListener {
	public interface FactoryResetRequestedCallback {
		void resetInitiated();
		void resetRefused();
	}
	
	public interface DeviceFullConfigCallback {
		void configSuccessful();
		void configRejected();
	}
	
	public interface ReadCustomConfigCallback {
		void gotConfig(DevAgentDeviceCustomConfig customConfig);
	}
	
	/**
	 * Only the failure and no-image-change outcomes have methods here; no success method is
	 * declared.
	 */
	public interface UpgradeRequestedCallback {
		void upgradeFailed();
		void upgradeCompletedWithoutImageChange();
	}
	
	void deleteFile(DevAgentDevice device, DevAgentFile file, Runnable complete);
	void readCustomConfig(DevAgentDevice device, ReadCustomConfigCallback callback);
	void setFullConfig(DevAgentDevice device, DevAgentDeviceConfig deviceConfig, DeviceFullConfigCallback callback);
	void deviceIdle(DevAgentDevice device, Runnable complete);
	void upgradeRequested(DevAgentDevice device, String imageName, UpgradeRequestedCallback callback);
	void factoryResetRequested(DevAgentDevice device, FactoryResetRequestedCallback callback);
}
