/*
 * Callbacks a comms manager makes to its owner: start or stop the agent, report updated
 * parameters, and open a device file at an offset.
 */
package com.albenex.devAgentComms;

import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentFile;

import java.io.IOException;
import java.io.InputStream;

public interface DevAgentCommsManagerListener {

	public void startAgent();
	
	public void stopAgent(String reason);
	
	public void agentParamsUpdated();
	
	public InputStream openFile(DevAgentDevice device, DevAgentFile file, long offset) throws IOException;
	
}
