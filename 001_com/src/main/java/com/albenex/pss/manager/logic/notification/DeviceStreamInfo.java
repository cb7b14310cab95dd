/*
 * Groups a device with a stream URL and an external id in public mutable fields, set directly or
 * through the three-argument constructor.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.model.Device;

public class DeviceStreamInfo {

	public Device device;

	public String streamUrl;

	public String externalId;

	public DeviceStreamInfo() {
	}

	public DeviceStreamInfo(Device device, String streamUrl, String externalId) {
		this.device = device;
		this.streamUrl = streamUrl;
		this.externalId = externalId;
	}

}
