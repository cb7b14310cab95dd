/*
 * Extends the shared devagent settings with the connection they apply to and with whether the
 * device is docked and uploading.
 */
package com.albenex.pss.manager.json;

public class DevagentPerNetworkConfiguration extends DevagentConfigurationBase {
	
	private ConnectionHandle connection;
	private boolean docked;
	private boolean upload;
	
	protected DevagentPerNetworkConfiguration() {		
	}
	
	public DevagentPerNetworkConfiguration(ConnectionHandle connectionHandle, boolean enabled, String hostname,
			String basestationId, int port, boolean useSsl, String apiKey, String apiSecret, boolean docked, boolean upload) {
		// Base fields come first; connection, docked and upload are this class's additions.
		super(enabled, hostname, basestationId, port, useSsl, apiKey, apiSecret);
	
		this.connection = connectionHandle;
		this.docked = docked;
		this.upload = upload;
	}
	
	/**
	 * @return the connection
	 */
	public ConnectionHandle getConnection() {
		return connection;
	}

	/**
	 * @return the docked
	 */
	public boolean isDocked() {
		return docked;
	}

	/**
	 * @return the uploading
	 */
	public boolean isUpload() {
		return upload;
	}

	/**
	 * Copies enabled, host, basestation id, port, SSL and credentials from the global
	 * configuration, then adds the per-network fields. The source's own per-network list is not
	 * carried over.
	 */
	public static DevagentPerNetworkConfiguration build(
			DevagentConfiguration devagentConfiguration, ConnectionHandle connectionHandle, boolean docked, boolean upload) {
		
		return new DevagentPerNetworkConfiguration(connectionHandle, devagentConfiguration.isEnabled(),
				devagentConfiguration.getServerHost(), devagentConfiguration.getBasestationId(), devagentConfiguration.getServerPort(),
				devagentConfiguration.getUseSsl(), devagentConfiguration.getApiKey(), devagentConfiguration.getApiSecret(), docked, upload);
	}

	
}
