/*
 * Builds the CCAware-side proxy for one device and wires in the listener for that device's
 * incoming requests.
 */
package com.albenex.pss.manager.logic.ccaware.device;

import com.albenex.pss.manager.logic.device.DeviceController;

public interface CCAwareDeviceProxyFactory {
	CCAwareDeviceProxy createDeviceProxy(DeviceController dc, CCAwareDeviceProxyListener listener);
}
