/*
 * Builds devagent settings through named factories. Each factory picks which server, id, port, SSL
 * and credential values to pass to the base class. A configuration can also hold a list of
 * per-network overrides. Both full constructors are private, so outside this class and its
 * subclasses instances come from the factories.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class DevagentConfiguration extends DevagentConfigurationBase implements Serializable {
	/**
	 * Reference value for isEmpty, built disabled with port 0, SSL off and a null per-network
	 * list.
	 */
	private static DevagentConfiguration EMPTY = new DevagentConfiguration(false, "", null, 0, false, "", "");
	
	private List<DevagentPerNetworkConfiguration> perNetwork;

	
	protected DevagentConfiguration() {		
	}

	/**
	 * Takes the public host, port and SSL flag; the basestation id and credentials are left null.
	 */
	public static DevagentConfiguration fromVdsPublicAddress(DevAgentNetworkConfigCdto devAgentNetworkConfig) {
		return new DevagentConfiguration(true,
									devAgentNetworkConfig.webserverPublicHost,	null,
									devAgentNetworkConfig.webserverPublicPort, devAgentNetworkConfig.webserverPublicSsl,
									null,	null);
	}
	
	/**
	 * Leaves the host null and passes the basestation's random id as the basestation id, together
	 * with the listen port and SSL flag.
	 */
	public static DevagentConfiguration fromVdsListenAddress(DevAgentNetworkConfigCdto devAgentNetworkConfig) {
		return new DevagentConfiguration(true,
									null,	devAgentNetworkConfig.basestationRandomIdAsHex,
									devAgentNetworkConfig.webserverListenPort, devAgentNetworkConfig.webserverListenSsl,
									null,	null);
	}
	
	/**
	 * Copies every field of the streaming-server settings, including the API key and secret.
	 */
	public static DevagentConfiguration fromStreamingServerSettings(DevagentConfigurationCdto config) {
		return new DevagentConfiguration(true,
				config.hostname,  config.basestationId, 
				config.port, config.useSsl,
				config.apiKey, config.apiSecret);
	}
	
	public static DevagentConfiguration enabled(String serverHost, int serverPort, boolean useSsl) {
		return new DevagentConfiguration(true,
				serverHost,  null,
				serverPort, useSsl,
				null, null);
				
	}
	
	/**
	 * disabled leaves perNetwork null, whereas disabledPerNetwork sets it to
	 * Collections.emptyList, which is immutable. Adding to the list that getPerNetwork returns
	 * then throws UnsupportedOperationException.
	 */
	public static DevagentConfiguration disabled() {
		return new DevagentConfiguration(false,
				null, null,
				0, false,
				null, null);
	}
	
	public static DevagentConfiguration disabledPerNetwork() {
		return new DevagentConfiguration(false,
				null, null,
				0, false,
				null, null,
				Collections.emptyList());
	}

	private DevagentConfiguration(boolean enabled, 
							String serverHost,	String basestationId,
							int serverPort, boolean useSsl,
							String apiKey, String apiSecret) {
		super(enabled, serverHost, basestationId, serverPort, useSsl, apiKey, apiSecret);
	}


	private DevagentConfiguration(boolean enabled, 
							String serverHost,	String basestationId,
							int serverPort, boolean useSsl,
							String apiKey, String apiSecret,
							List<DevagentPerNetworkConfiguration> perNetwork) {
		super(enabled, serverHost, basestationId, serverPort, useSsl, apiKey, apiSecret);
		this.perNetwork = perNetwork;
	}
	
	
	public boolean isEmpty() {
		// Compares against EMPTY with the inherited equals, so that method's field checks decide
		// what counts as empty.
		return this.equals(EMPTY);
	}


	/**
	 * @return the perNetwork
	 */
	public List<DevagentPerNetworkConfiguration> getPerNetwork() {
		return perNetwork;
	}


	/**
	 * @param perNetwork the perNetwork to set
	 */
	public void setPerNetwork(List<DevagentPerNetworkConfiguration> perNetwork) {
		// Stores the given list reference as is.
		this.perNetwork = perNetwork;
	}
}
