/*
 * Base for device controllers that stores the Device and forwards identity and readiness queries
 * to it. It holds at most one pending timed removal future, which DeviceManager sets and cancels.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;

public abstract class BaseDeviceController implements DeviceController {

	private static final Logger LOG = Log.makeLog();

	protected DeviceExecutor executor;

	protected Device device;

	protected ScheduledFuture<?> removalFuture;

	public BaseDeviceController(Device device, ScheduledExecutorService executor) {
		this.device = device;
		// Wraps the shared scheduler in a per-device executor keyed by the device's DID.
		this.executor = new DeviceExecutor(device.getDid(), executor);
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public String getDid() {
		return device.getDid();
	}

	@Override
	public String getPath() {
		return device.getPath();
	}

	@Override
	public boolean isReady() {
		return device.isReady();
	}

	public void setReady(boolean ready) {
		device.setReady(ready);
	}


	@Override
	public void setTimedRemovalFuture(ScheduledFuture<?> future) {
		// A second future replaces the first without cancelling it; only a warning is logged.
		if (removalFuture!=null) {
			LOG.warn("Tried to set new timed removal future while already had existing one");
		}
		removalFuture = future;
	}

	@Override
	public void cancelTimedRemovalFuture() {
		if (removalFuture==null)
			return;

		// Cancels with interrupt, then clears the field so a later set does not warn.
		removalFuture.cancel(true);
		removalFuture = null;
	}

}
