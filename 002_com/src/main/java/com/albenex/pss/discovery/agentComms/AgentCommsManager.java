/*
 * Runs a local socket server for device agent communications and reports device attach and detach
 * events to a DevicesListener, normally the external agent logic. The constructor builds the API
 * address from the configuration and serializes the dock controller location to JSON. It packs
 * both, with the API key and secret, into the server info, then binds the server to loopback and
 * starts it. Any failure in that sequence is logged and swallowed, so the instance still exists
 * but server may stay null, which stop() tolerates. Attach and detach events reach the listener
 * through AgentAttachmentListener, which suppresses repeated events for the same DID.
 */
package com.albenex.pss.discovery.agentComms;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.DcCommsAsyncSocketServer;
import com.albenex.devAgentComms.impl.DcCommsServerInfo;
import com.albenex.devAgentComms.impl.DcCommsServerMessageHandler;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

public class AgentCommsManager {
	public static final int PORT = 9264;

	public static final Logger LOG = Log.makeLog();

	private DevicesListener devicesListener;
	private DcCommsAsyncSocketServer server;

	public AgentCommsManager(ExternalAgentLogic logic, ContextHttpClient httpClient, ScheduledExecutorService executor, AgentConfiguration configuration) {

		devicesListener = logic;
		try {

			URI serverUri =
					new URI(
							configuration.getApiSsl() ? "https" : "http",
							null,
							configuration.getApiHost(),
							configuration.getApiPortOrMinusOne(),
							null,
							null,
							null
							);

			// When there is no dock controller, dockController stays null, and Gson's default
			// serialization leaves null fields out of the JSON.
			ExternalAgentDeviceLocationAdto loc = new ExternalAgentDeviceLocationAdto();
			IntelligentChargerBase dc = logic.getDockController();
			if (dc!=null)
				loc.dockController = DockControllerLocationAdto.create(dc);
			String locationOpaque = new Gson().toJson(loc);

			DcCommsServerInfo serverInfo =
					new DcCommsServerInfo(
							serverUri.toString(),
							configuration.getApiKey(),
							configuration.getApiSecret(),
							locationOpaque
							);

			// Listens on loopback at PORT and targets a proxy on loopback at the dock controller's
			// devagent proxy port; the three sizes are 16384, 16384 and 65536 bytes.
			server =
					new DcCommsAsyncSocketServer(
							new InetSocketAddress("127.0.0.1", PORT),
							httpClient,
							executor,
							new InetSocketAddress("127.0.0.1", logic.getDockController().getDevagentProxyServerPort()),
							true,
							new DcCommsLogger(),
							16*1024,
							16*1024,
							64*1024
							);
			// The attachment listener and server info are set before start() so they are in place
			// when the server begins running.
			server.setAttachmentListener(new AgentAttachmentListener());
			server.setDcCommsServerInfo(serverInfo);

			server.start();
		}
		catch (Throwable t) {
			// The error is only logged; if it happened before the assignment above, server is
			// still null and stop() does nothing.
			LOG.error("Failed to start DC comms server", t);
		}
	}

	public void stop() {
		if (server!=null)
			server.shutdown();
	}

	/**
	 * Adapts the server's logger interface onto this class's log4j logger; the two-argument error
	 * swaps the argument order to match log4j's error(message, throwable).
	 */
	private static class DcCommsLogger implements DevAgentLogger {

		@Override
		public void trace(String msg) {
			LOG.trace(msg);
		}

		@Override
		public void info(String msg) {
			LOG.info(msg);
		}

		@Override
		public void error(String msg) {
			LOG.error(msg);
		}

		@Override
		public void error(Throwable t, String msg) {
			LOG.error(msg, t);
		}
	}

	/**
	 * An inner class so it can reach devicesListener. Methods are synchronized on this listener,
	 * so attach and detach for the same DID cannot interleave.
	 */
	private class AgentAttachmentListener implements DcCommsServerMessageHandler.AttachmentListener {
		// Bookkeeping, used to spot multiple attach requests
		HashMap<String, Device> devices = new HashMap<>();

		@Override
		synchronized public void deviceAttached(String did) {
			// Agent devices have no path and count as ready as soon as they attach.
			Device d = new Device(Device.DeviceType.dcAgentComms, did, null, true);
			// put returns the previous entry, so only the first attach for a DID notifies; a
			// repeat attach just replaces the stored Device.
			if (devices.put(did, d)==null)
				devicesListener.deviceConnected(d);
		}

		@Override
		synchronized public void deviceDetached(String did) {
			// A detach for an unknown or already detached DID finds nothing and sends no
			// notification.
			Device d = devices.remove(did);
			if (d!=null)
				devicesListener.deviceDisconnected(d);
		}
	}
}
