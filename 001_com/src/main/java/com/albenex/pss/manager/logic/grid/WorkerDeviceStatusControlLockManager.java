/*
 * Refuses every device status control lock on a worker. Each request, whatever its arguments,
 * returns a new lock that reports RELEASED and not granted, and whose release does nothing.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.device.DeviceStatusControlLock;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockListener;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockState;

public class WorkerDeviceStatusControlLockManager implements DeviceStatusControlLockManager {

	WorkerDeviceStatusControlLockManager() {
	}

	class MyDeviceStatusControlLockImpl implements DeviceStatusControlLock {

		@Override
		public DeviceStatusControlLockState getState() {
			return DeviceStatusControlLockState.RELEASED;
		}

		@Override
		public boolean isGranted() {
			return false;
		}

		@Override
		public void setListener(DeviceStatusControlLockListener listener) {
			// Registering a listener at once hands a lockFailed callback to the listener's own
			// execute method, so the listener learns of the refusal without polling.
			listener.execute(() -> listener.lockFailed(this));
		}

		@Override
		public void release() {
		}

	}

	@Override
	public DeviceStatusControlLock requestLock(String did, String agentId, String description,
			boolean interruptExisting) {
		return new MyDeviceStatusControlLockImpl();
	}

}
