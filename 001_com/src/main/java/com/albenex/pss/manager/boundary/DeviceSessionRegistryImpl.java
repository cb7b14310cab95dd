/*
 * Keeps device sessions in a Hashtable keyed by serial number, so registering a session replaces
 * any session already held for the same serial.
 */
package com.albenex.pss.manager.boundary;

import java.util.Hashtable;

public class DeviceSessionRegistryImpl implements DeviceSessionRegistry {
	
	/**
	 * Hashtable synchronizes each call and rejects null keys and values. A session with a null
	 * serial number, or a null lookup argument, throws NullPointerException.
	 */
	private Hashtable<String, DeviceSession> deviceSessions = new Hashtable<String, DeviceSession>();
	
	@Override
	public void register(DeviceSession deviceSession) {
		deviceSessions.put(deviceSession.getSerialNumber(), deviceSession);
	}
	
	@Override
	public boolean contains(String serialNumber) {
		return deviceSessions.containsKey(serialNumber);
	}

	@Override
	public DeviceSession find(String serialNumber) {
		return deviceSessions.get(serialNumber);
	}
	
	@Override
	public void unregister(String serialNumber) {
		deviceSessions.remove(serialNumber);
	}
}
