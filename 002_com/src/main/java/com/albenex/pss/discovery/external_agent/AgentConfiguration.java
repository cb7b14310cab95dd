/*
 * Holds the host, port, SSL flag, API key, secret and base-station key for the external agent API,
 * and derives the URL parts from them. When no port is set, or the port is the protocol's default
 * (443 with SSL, otherwise 80), the URL suffix and the port number omit it.
 * mergeWithExistingConfig fills only null credential fields from another configuration; host, port
 * and SSL stay as given.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.external_agent.dto.KeyAdto;

/**
 * Connection settings and credentials for the external agent API.
 */
public class AgentConfiguration {

	public static final String API_REALM = "API Login";

	String apiHost;
	Integer apiPort;
	Boolean apiSsl;
	String apiKey;
	String apiSecret;
	KeyAdto basestationKey;

	public AgentConfiguration() {}

	public AgentConfiguration(
			String apiHost,
			Integer apiPort,
			Boolean apiSsl,
			String apiKey,
			String apiSecret,
			KeyAdto basestationKey) {
		this.apiHost = apiHost;
		this.apiPort = apiPort;
		this.apiSsl = apiSsl;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.basestationKey = basestationKey;
	}

	public String getApiHost() {
		return apiHost;
	}

	public Integer getApiPort() {
		return apiPort;
	}

	/**
	 * A null port falls back to the protocol default, so callers always get a usable number.
	 */
	public int getApiPortNumber() {
		if (apiPort == null) {
			return getDefaultPortForProtocol();
		}
		return apiPort.intValue();
	}

	public String getApiPortUrlSuffix() {
		int port = getApiPortNumber();
		if (port == getDefaultPortForProtocol()) {
			return "";
		}
		return ":"  + port;
	}

	// Get 80, or 443 based on whether apiSsl
	private int getDefaultPortForProtocol() {
		// A null apiSsl counts as false, so the default is 80.
		return apiSsl != null && apiSsl ? 443 : 80;
	}
	
	/**
	 * Returns -1, the value java.net.URI uses for an undefined port, whenever the port equals the
	 * protocol default.
	 */
	public int getApiPortOrMinusOne() {
		int port = getApiPortNumber();
		if (port == getDefaultPortForProtocol()) {
			return -1;
		}
		return port;
	}

	public Boolean getApiSsl() {
		return apiSsl;
	}
	
	public String getApiUrlScheme() {
		if (apiSsl != null && apiSsl) {
			return "https";
		}
		return "http";
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public KeyAdto getBasestationKey() {
		return basestationKey;
	}

	public String getApiUrl() {
		return getApiUrlScheme() + "://" + apiHost + getApiPortUrlSuffix();
	}

	/**
	 * Fill in missing fields with values from the provided config object.
	 * @param existingConfiguration the existing configuration 
	 */
	public void mergeWithExistingConfig(AgentConfiguration existingConfiguration) {
		if (apiKey == null) {
			this.apiKey = existingConfiguration.apiKey;
		}
		if (apiSecret == null) {
			this.apiSecret = existingConfiguration.apiSecret;
		}
		if (basestationKey == null) {
			this.basestationKey = existingConfiguration.basestationKey;
		}
	}
}
