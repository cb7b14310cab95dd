/*
 * Keeps the address the DevAgent webserver publishes (host, port, SSL) apart from the port and SSL
 * mode it listens with, and nests the streaming server configuration.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

/**
 * Container object for network-related settings for a PSS DevAgent instance when serving and streaming.
 *
 */
public class DevAgentNetworkConfigCdto {

	@SerializedName(value = "ph")
	public String webserverPublicHost;
	@SerializedName(value = "pp")
	public int webserverPublicPort;
	@SerializedName(value = "ps")
	public boolean webserverPublicSsl;

	@SerializedName(value = "lp")
	public int webserverListenPort;
	@SerializedName(value = "ls")
	public boolean webserverListenSsl;
	/**
	 * States whether the public address can be reached over the network.
	 */
	@SerializedName(value = "rpa")
	public boolean hasNetworkReachablePublicAddress;
	@SerializedName(value = "sc")
	public DevagentConfigurationCdto streamingServerConfig;
	/**
	 * Carries the base station random id as a hex string, not as raw bytes.
	 */
	@SerializedName(value = "br")
	public String basestationRandomIdAsHex;

}
