/*
 * Lazily created singleton that builds the RMI socket factory and helper once. initialisePssServer
 * then points the sockets at the given address, starts the RMI server on that port and exports a
 * new PssServerRemoteImpl under "pss-server". Any failure in either step is rethrown as an Error.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.Site;
import com.albenex.pss.service.PssServerRemoteImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Stoppable;

public class PssRmiClientServer {

	private static final Log LOG = Log.makeLog();

	private static PssRmiClientServer instance;

	private RmiOverrideSocketFactory socketFactory;
	private RmiHelper rmiHelper;
	private PssServerRemoteImpl pssServer;

	private PssRmiClientServer() {
		try {
			socketFactory = new RmiOverrideSocketFactory(null);
			rmiHelper = new RmiHelper(socketFactory);
		}
		catch (Throwable t) {
			throw new Error(t);
		}
	}

	/**
	 * Builds the instance on the first call and returns that same instance on every later call.
	 */
	public static PssRmiClientServer getInstance() {
		if (instance == null) {
			instance = new PssRmiClientServer();
		}
		return instance;
	}

	public PssServerRemoteImpl initialisePssServer(ServerAddress rmiServerAddress, Site site, Stoppable serviceStopper) {
		try {
			socketFactory.updateServerSocketOverride(rmiServerAddress);
			// Client redirects are cleared before the single redirect for this address is added,
			// so a repeat call drops redirects left by earlier calls.
			socketFactory.clearClientSocketOverrides();

			socketFactory.addClientSocketRedirect(rmiServerAddress.port, rmiServerAddress.host);
			rmiHelper.startServer(rmiServerAddress.port);
	
			// Each call replaces pssServer with a fresh object exported under the same name.
			pssServer = new PssServerRemoteImpl(site, serviceStopper);
			RmiHelper.exportServerObject(pssServer, "pss-server");
			LOG.info("Successfully bound rmi service to '%s:%d/%s'", rmiServerAddress.host, rmiServerAddress.port, "pss-server");

			return pssServer;
		} catch (Throwable t) {
			throw new Error(t);
		}
	}
}
