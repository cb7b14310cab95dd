/*
 * Receives the agent's connection state changes: connecting, connected and disconnected.
 */
package com.albenex.devAgent;

public interface DevAgentListener {
	public void agentConnecting();
	public void agentConnected();
	public void agentDisconnected();
}
