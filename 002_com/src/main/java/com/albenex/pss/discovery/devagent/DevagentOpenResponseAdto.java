package com.albenex.pss.discovery.devagent;

import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;

public class DevagentOpenResponseAdto {

	/**
	 * The host used to connect the devagent Dc comms socket.
	 */
	public String connectHost;

	/**
	 * The port of the above server.
	 * <p>
	 * It should be noted that the server runs on 127.0.0.1:<this port>.
	 */
	public int connectPort;

	/**
	 * Where to connect to.
	 */

	public String serverHost;
	/**
	 * Host, port and ssl together describe the API server endpoint.
	 */
	public int serverPort;
	public boolean ssl;

	public String apiKey;
	public String apiSecret;

	public DockControllerLocationAdto dockController;

	public boolean permissiveProxy;

}
