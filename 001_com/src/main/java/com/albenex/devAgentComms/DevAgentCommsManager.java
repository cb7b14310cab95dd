package com.albenex.devAgentComms;

import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentHttpClient;

import java.io.IOException;

public interface DevAgentCommsManager {

	/**
	 * Passes a newly usable message stream to the manager.
	 */
	public void transportAvailable(DevAgentCommsMessageStream messageStream);

	public DevAgentExternalHttpClientMode getExternalHttpClientMode();

	/**
	 * 
	 * @param config the agent config to use
	 * @param client use this HTTP client, for agents that do not have their own
	 * @return true if success
	 * @throws IOException on error
	 */
	public boolean setAgentConfig(DevAgentConfig config, DevAgentHttpClient client) throws IOException;

	/**
	 * The location hint may be null.
	 */
	public void setDeviceLocation(DevAgentDevice device, Long locationHint);

	public void close();
	
}
