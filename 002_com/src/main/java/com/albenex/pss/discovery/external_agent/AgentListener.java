package com.albenex.pss.discovery.external_agent;

/**
 * Callback for connection state changed.
 */
public interface AgentListener {

	/**
	 * Called when the client connects to the server.
	 */
	void agentConnected();
	/**
	 * Called if a connection cannot be made to the server.
	 */
	void agentConnectionFailed();
	/**
	 * Called when the client is disconnected from the server.
	 */
	void agentDisconnected();
}
