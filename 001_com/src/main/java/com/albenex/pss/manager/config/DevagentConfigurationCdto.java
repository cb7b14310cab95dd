/*
 * Gives the streaming server host, port, SSL flag and base station id, plus an API key and secret,
 * under short JSON keys. It is nested in both DevAgentNetworkConfigCdto and
 * CompanionAppDeviceInfoCdto.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

/**
 * PSS DevAgent configuration object for streaming server connections.
 *
 */
public class DevagentConfigurationCdto {

	@SerializedName(value = "h")
	public String hostname;
	@SerializedName(value = "b")
	public String basestationId;
	@SerializedName(value = "p")
	public int port;
	@SerializedName(value = "s")
	public boolean useSsl;
	@SerializedName(value = "ak")
	public String apiKey;
	@SerializedName(value = "as")
	public String apiSecret;

}
