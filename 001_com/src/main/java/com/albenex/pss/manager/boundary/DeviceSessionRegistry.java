/*
 * Lookup contract for device sessions, each keyed by its serial number.
 */
package com.albenex.pss.manager.boundary;

public interface DeviceSessionRegistry {
	
	void register(DeviceSession deviceSession);
	boolean contains(String serialNumber);
	DeviceSession find(String serialNumber);
	void unregister(String serialNumber);
}
