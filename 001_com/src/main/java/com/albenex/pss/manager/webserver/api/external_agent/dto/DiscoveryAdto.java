/*
 * Holds a device's communication mode and its response text, each described for the OpenAPI
 * schema.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class DiscoveryAdto {
	@Schema(description = "Which mode this device will use to communicate")
	public PssDeviceMode mode;
	@Schema(description = "The response from the device")
	public String response;

}
