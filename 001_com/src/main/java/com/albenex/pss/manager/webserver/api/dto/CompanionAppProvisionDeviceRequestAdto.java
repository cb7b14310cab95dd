/*
 * Names a device by deviceId and deviceName.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CompanionAppProvisionDeviceRequestAdto {

	public String deviceId;
	public String deviceName;

}
