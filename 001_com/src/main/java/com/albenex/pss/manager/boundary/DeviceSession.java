/*
 * Holds, with no setters, the service instance id, serial number, device id and did of one device
 * session. The registry keys each session by its serial number.
 */
package com.albenex.pss.manager.boundary;

public class DeviceSession {
	private String serviceInstanceId;
	private String serialNumber;
	private String deviceId;
	private String did;


	public DeviceSession(String serviceInstanceId, String serialNumber, String deviceId, String did) {
		this.serviceInstanceId = serviceInstanceId;
		this.serialNumber = serialNumber;
		this.deviceId = deviceId;
		this.did = did;
	}
	
	public String getServiceInstanceId() {
		return serviceInstanceId;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getDid() {
		return did;
	}
}
