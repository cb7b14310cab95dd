package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * The comms servlet server.
 */
public class CommsServer
{
  private static final boolean DEBUG = false;

  /**
   * getHost returns this fixed loopback address, not the bound host. Clients are therefore always
   * told to connect over IPv4 loopback, whatever host was passed in.
   */
  private static final String CONNECT_HOST = "127.0.0.1";
  private static final String PROTOCOL = "ipv4";          // Agent-PSS Manager comms over IPv4

  private static final Log LOG = Log.makeLog();

  // Only 1 thread for thread selector and socket acceptor
  private static final int MAX_SELECTORS = 1;   // For selecting active sockets with data to read
  /**
   * The acceptor and the selector each hold a thread from the shared pool below, leaving the rest
   * of its 256 threads for requests.
   */
  private static final int MAX_ACCEPTORS = 1;   // For accepting new connections

  // Jetty server for REST webserver
  private Server server;

  // TCP/IP network configuration for listening for connections
  ServerConnector connector;

  // Hold list of handlers
  private CommsHandlerList handlers;

  // Whether agent connection serrver is enabled
  private boolean agentConnectionServerEnabled;

  /**
   * Create the comms server.
   *
   * @param host the host to listen on, may be as specific or generic as required (e.g. "host.example",
   * or "192.168.1.4", or "[::1]" for localhost on IPv6, or "127.0.0.1" for localhost on IPv4, or "0.0.0.0" for all interfaces on IPv4,
   * or "[::]" for all interfaces on IPv6).
   * @param port the port to listen on (for dynamic port assignment use 0).
   * @param agentConnectionServerEnabled whether the agent connection server is enabled.
   */
  public CommsServer(String host, int port, boolean agentConnectionServerEnabled)
  {
    this.agentConnectionServerEnabled = agentConnectionServerEnabled;

    // Thread pool
    QueuedThreadPool pool = new QueuedThreadPool();
    // The pool grows from 1 to 256 threads on demand. Daemon threads let the JVM exit without an
    // explicit shutdown.
    pool.setName("CommsServerPool");
    pool.setMinThreads(1);
    pool.setMaxThreads(256);
    pool.setDaemon(true);                   // Do not block system exit

    // HTTP server
    // Pass in thread pool
    server = new Server(pool);
    // Add daemon scheduler for timeouts
    server.addBean(new ScheduledExecutorScheduler("CommsServer-sch", true));

    // HTTP connections
    // Share thread pool with top-level server, with a smaller number of selectors and acceptors
    connector = new ServerConnector(server, MAX_SELECTORS, MAX_ACCEPTORS);
    // Port 0 asks the OS for a free port. The real port is known only after startup, through
    // getLocalPort.
    connector.setHost(host);
    connector.setPort(port);
    server.setConnectors(new Connector[] { connector });

    // REST resources
    handlers = new CommsHandlerList();
    // Resource handlers are added to this list later, through the add methods.
    server.setHandler(handlers);
  }

  /**
   * Start up the comms server. Listening for REST API connections.
   *
   * @throws IOException if the server could not start.
   */
  public synchronized void startup() throws IOException
  {
    try {
      // Start exceptions are surfaced as IOException. A server that ends up failed without
      // throwing is only logged.
      server.start();

      if (server.isFailed())
        LOG.error("Start failed");
      else
        LOG.info("Started %s:%s", StringUtil.defaultIfEmpty(connector.getHost(), "[All Interfaces]"), connector.getLocalPort());
    }
    catch (Exception e) {
      throw new IOException("Error starting comms server", e);
    }
  }

  /**
   * Shutdown the comms server.
   */
  public synchronized void shutdown()
  {
    try {
      // Stop errors are logged and swallowed, so shutdown never throws.
      server.stop();
    }
    catch (Exception e) {
      LOG.error(e, "Error stopping comms server");
      // Details are in log
    }
  }

  /**
   * Add REST API driver instance data handler to comms server.
   *
   * @param discovery the discovery object.
   */
  public void addDiscoveryDriverInstanceHandler(Discovery discovery)
  {
    // A null security handler lets every request through to the resource handler.
    handlers.addHandler(new DiscoveryDriverInstanceHandler("/discovery/driver", null, discovery));
  }

  /**
   * Add REST API device list handler to comms server.
   *
   * @param discovery the discovery object.
   */
  public void addDiscoveryDeviceListHandler(Discovery discovery)
  {
    handlers.addHandler(new DiscoveryDeviceListHandler("/discovery/devices", null, discovery));
  }

  /**
   * Add REST API agent connection server handler to comms server.
   *
   * @param discovery the discovery object.
   */
  public void addAgentConnectionServerHandler(Discovery discovery)
  {
    // This is checked only when assertions are enabled. Callers must first confirm that the agent
    // connection server is enabled.
    assert(agentConnectionServerEnabled);
    handlers.addHandler(new AgentConnectionServerHandler("/devagent/open", null, discovery));
  }

  /**
   * Gets the protocol over which the comms communicates.
   *
   * @return the protocol.
   */
  public String getProtocol()
  {
    // Explicit value for protocol instead of querying the connector
    return PROTOCOL;
  }

  /**
   * Gets the host required by any clients to connect to this server.
   *
   * @return the host.
   */
  public String getHost()
  {
    // Explicit value for host instead of querying the connector
    return CONNECT_HOST;
  }

  /**
   * Gets the port assigned.
   *
   * @return the port that was assigned.
   */
  public int getPort()
  {
    // This is meaningful only after startup. With port 0 it is the port the OS assigned.
    return connector.getLocalPort();
  }

  /**
   *
   * Determines whether the agent connection server is enabled.
   *
   * @return {@code true} if the agent connection server is enabled, {@code false} otherwise.
   */
  public boolean isAgentConnectionServerEnabled()
  {
    return agentConnectionServerEnabled;
  }
}
