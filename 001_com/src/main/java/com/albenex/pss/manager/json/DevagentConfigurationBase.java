package com.albenex.pss.manager.json;

import com.albenex.pss.manager.config.ApiKeyCdto;

import java.io.Serializable;
import java.util.Objects;

/**
 * The device agent's connection settings as sent to devices: whether it is on, the server to reach
 * (host or basestation id, port, TLS) and the API credentials. Equal when all settings are.
 */
public class DevagentConfigurationBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private String serverHost;
	private String basestationId;
	private int serverPort;
	private boolean useSsl;
	private String apiKey;
	private String apiSecret;

	/**
	 * Leaves every field at its default: false, 0 or null.
	 */
	protected DevagentConfigurationBase() {
	}

	protected DevagentConfigurationBase(boolean enabled, String serverHost, String basestationId, int serverPort,
			boolean useSsl, String apiKey, String apiSecret) {
		this.enabled = enabled;
		this.serverHost = serverHost;
		this.basestationId = basestationId;
		this.serverPort = serverPort;
		this.useSsl = useSsl;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getBasestationId() {
		return basestationId;
	}

	public int getServerPort() {
		return serverPort;
	}

	public boolean getUseSsl() {
		return useSsl;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	/**
	 * Sets the API credentials from the given key, or clears them when it is null.
	 */
	public void setApiKey(ApiKeyCdto apiKey) {
		// Key and secret are set or cleared together, so this setter never leaves them from two
		// different keys.
		this.apiKey = apiKey == null ? null : apiKey.key;
		this.apiSecret = apiKey == null ? null : apiKey.secret;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass rather than instanceof: a subclass never equals a base instance or another
		// subclass, even with equal settings.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DevagentConfigurationBase other = (DevagentConfigurationBase) o;
		return enabled == other.enabled && serverPort == other.serverPort && useSsl == other.useSsl
				&& Objects.equals(serverHost, other.serverHost) && Objects.equals(basestationId, other.basestationId)
				&& Objects.equals(apiKey, other.apiKey) && Objects.equals(apiSecret, other.apiSecret);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal settings always give equal hashes.
		return Objects.hash(enabled, serverHost, basestationId, serverPort, useSsl, apiKey, apiSecret);
	}
}
