/*
 * Plain data holder for a discovered or attached device. It holds the type, DID, path, readiness,
 * short id, capabilities and hardware revision, and keeps the PssDevice it was built from, if any.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.ssh.json.DeviceCapability;

public class Device {
	
	public enum DeviceType {
		directory, pss, hipss, vt100, eh05, pinnacle, reveal, taser, dcAgentComms
	}
	
	private DeviceType type;
	private String did;
	private String path;
	private boolean ready;
	private String shortId;
	private PssDevice pssDevice;
	private DeviceCapability[] capabilities;
	private String hardwareRevision;
	
	/**
	 * Leaves every field null or false.
	 */
	public Device() {
		
	}
	
	public Device(DeviceType type, String did, String path, boolean ready) {
		this.type = type;
		this.did = did;
		this.path = path;
		this.ready = ready;
	}
	
	/**
	 * Copies only type and DID from the PSS device, so path is null and ready is false.
	 */
	public Device(PssDevice pssDevice) {
		this.type = pssDevice.getType();
		this.did = pssDevice.getDid();
		this.pssDevice = pssDevice;
	}

	public DeviceType getType() {
		return type;
	}
	
	public String getDid() {
		return did;
	}
	
	public void setDid(String did) {
		this.did = did;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public String toString() {
		// For example, a device built from a PssDevice prints as "did:null", since its path is
		// never set.
		return did+":"+path;
	}

	public String getShortId() {
		return shortId;
	}

	public void setShortId(String shortId) {
		this.shortId = shortId;
	}

	/**
	 * Returns false only for pss, hipss and dcAgentComms; every other type, including directory,
	 * returns true.
	 */
	public boolean hasDeviceManager() {
		return type != DeviceType.pss && type != DeviceType.hipss && type != DeviceType.dcAgentComms;
	}

	public DeviceCapability[] getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(DeviceCapability[] capabilities) {
		this.capabilities = capabilities;
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public void setHardwareRevision(String hardwareRevision) {
		this.hardwareRevision = hardwareRevision;
	}

	public PssDevice getPssDevice() {
		return pssDevice;
	}

}
