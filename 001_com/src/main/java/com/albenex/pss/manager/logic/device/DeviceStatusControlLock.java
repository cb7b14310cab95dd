package com.albenex.pss.manager.logic.device;

/**
 * A control lock taken on a device's status.
 */
public interface DeviceStatusControlLock {

	DeviceStatusControlLockState getState();

	/**
	 * The lock may be requested but not yet granted.
	 */
	boolean isGranted();

	void setListener(DeviceStatusControlLockListener listener);

	/** 
	 * Releases this device status control lock. 
	 */
	void release();
}
