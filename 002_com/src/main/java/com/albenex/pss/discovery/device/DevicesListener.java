/*
 * Callbacks that receive device connect, discovery update, charge status and disconnect events,
 * each with a Device.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.ssh.json.BatteryStatus;

public interface DevicesListener {
	public void deviceConnected(Device device);
	public void discoveryResponseUpdated(Device device);
	public void chargeStatusUpdated(Device device, BatteryStatus status);
	public void deviceDisconnected(Device device);
}
