package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * The core node's grid endpoint: a websocket at /grid/comms on the grid port, through which
 * workers, standby cores and the boundary service talk to this core (one {@link GridCoreWebSocket}
 * per connection). A connection must present the grid password. With the grid enabled it listens
 * on the configured host (all interfaces by default); without, only on loopback, for the services
 * that run beside the server.
 */
public class GridWebServer {

	private static final Log LOG = Log.makeLog();

	static final String PATH = "/grid/comms";
	private static final long MAX_MESSAGE_SIZE = 16_000_000;

	private final Server server;
	private final ServerConnector connector;

	public GridWebServer(GridLogic gridLogic, InitSettings initSettings, GridCoreSettings coreSettings, boolean gridEnabled) throws Exception {
		// The expected header value is computed once from the password given here. This server
		// keeps using it until it is rebuilt.
		final byte[] expectedAuth = GridLogic.makeWebsocketAuthValue(coreSettings.getPassword()).getBytes(StandardCharsets.UTF_8);

		server = new Server();
		connector = new ServerConnector(server);
		// Without the grid, only local processes can reach the endpoint.
		connector.setHost(gridEnabled ? initSettings.getGridCoreListenHost() : "127.0.0.1");
		connector.setPort(initSettings.getGridWebsocketPort());
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		JettyWebSocketServletContainerInitializer.configure(context, null);
		context.addServlet(new ServletHolder(new JettyWebSocketServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void configure(JettyWebSocketServletFactory factory) {
				// Binary messages over 16,000,000 bytes are refused by the websocket layer.
				factory.setMaxBinaryMessageSize(MAX_MESSAGE_SIZE);
				// A connection with no traffic for 5 minutes is closed.
				factory.setIdleTimeout(Duration.ofMinutes(5));
				factory.setCreator((request, response) -> {
					String auth = request.getHeader(GridLogic.WEBSOCKET_AUTH_HEADER);
					// MessageDigest.isEqual compares the whole value regardless of where the first
					// difference is. A missing header is refused the same way as a wrong one.
					if (auth == null || !MessageDigest.isEqual(expectedAuth, auth.getBytes(StandardCharsets.UTF_8))) {
						LOG.warn("Refused grid connection from %s: wrong or missing grid password", request.getRemoteSocketAddress());
						try {
							response.sendForbidden("Invalid grid password");
						} catch (Exception e) {
							LOG.error(e, "Failed to refuse grid connection");
						}
						// Returning null means no websocket is created for this request.
						return null;
					}
					return new GridCoreWebSocket(initSettings, gridLogic);
				});
			}
		}), PATH);
		server.setHandler(context);
		server.start();
		// A null host means all interfaces, which is logged as "*".
		LOG.info("Grid web socket listening on %s:%s", connector.getHost() == null ? "*" : connector.getHost(), getListenPort());
	}

	/**
	 * The port the endpoint listens on (the configured one, or the one chosen for port 0).
	 */
	public int getListenPort() {
		// This is only meaningful after start. With port 0 configured, it returns the port
		// actually bound.
		return connector.getLocalPort();
	}

	public void shutdown() {
		try {
			server.stop();
		} catch (Exception e) {
			LOG.error(e, "Failed to stop grid web server");
		}
	}
}
