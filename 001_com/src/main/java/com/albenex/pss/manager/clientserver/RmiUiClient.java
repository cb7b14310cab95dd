/*
 * Connects the manager UI to the remote service over RMI and reports connection and start-up
 * progress back to the Ui. start() runs RmiUiClientProcess on a daemon thread. That thread looks
 * up the remote object, drives server initialisation by polling, then checks status every two
 * seconds until quit() or a failure. The remote reference and the disconnect flag are shared
 * between that thread and the UI-facing calls. quit() sets the flag before interrupting, so a
 * woken thread sees it and stops. Methods that use logicServiceRemote assume the background thread
 * has connected, while log and service-information requests do their own lookup.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.service.PssServerRemoteImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RmiUiClient {

	private static final Log LOG = Log.makeLog();

	private Ui ui;
	/**
	 * Set by the background thread on a successful lookup and cleared when that thread ends or by
	 * quit(); the polling loops stop as soon as it is null.
	 */
	public PssServerRemote logicServiceRemote;
	/**
	 * Set by quit() and cleared at the start of each run; it stops the polling loops and tells
	 * run() whether the end was requested or came from a failure.
	 */
	private AtomicBoolean disconnect = new AtomicBoolean();
	/**
	 * Only read after a requested disconnect: true makes run() report CLIENT_DISCONNECTED to the
	 * Ui, false ends without a report.
	 */
	private boolean cancelPressed;
	private Thread thread;
	private RmiUiClientProcess clientProcess;

	private ServerConnectInfo connectInfo;
	private RmiOverrideSocketFactory socketFactory;
	private RmiHelper rmiHelper;
	/**
	 * Sent with the remote initialiseServer call; stays null unless initialiseVersionUpgrade set
	 * it.
	 */
	private String loadDataPath = null;

	/**
	 * Copied from the session so quit() runs the stop hook only when getServerSession ran the
	 * start hook.
	 */
	private boolean runUserHookScripts;

	public RmiUiClient(Ui ui, ServerConnectInfo connectInfo) throws Exception {
		this.ui = ui;
		this.connectInfo = connectInfo;
		// Reuses the process-wide helper and its default socket factory when one exists; the cast
		// assumes that factory is an RmiOverrideSocketFactory.
		if (RmiHelper.hasInstance()) {
			rmiHelper = RmiHelper.getInstance();
			socketFactory = (RmiOverrideSocketFactory) rmiHelper.getDefaultRmiSocketFactory();
		}
		else {
			socketFactory = new RmiOverrideSocketFactory(null);
			rmiHelper = new RmiHelper(socketFactory);
		}
	}

	public ServerConnectInfo getConnectInfo() {
		return connectInfo;
	}

	public void start() {
		clientProcess = new RmiUiClientProcess();
		thread = new Thread(clientProcess, "RmiUiClient");
		// Daemon, so an open connection does not keep the JVM alive on exit.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The cancel choice and flag are recorded before the interrupt, so run() wakes, finds
	 * disconnect set and reports at most a cancel; nulling the reference also ends the
	 * initialisation polling loop, which tests it.
	 */
	public void quit(boolean cancelPressed) {
		this.cancelPressed = cancelPressed;
		disconnect.set(true);

		if (runUserHookScripts) {
			OsUtil.runHookScript(OsUtil.Hook.USER_STOP, null);
		}

		logicServiceRemote = null;
		clientProcess = null;
		socketFactory = null;
		rmiHelper = null;
		if (thread != null) {
			try {
				LOG.info("Interrupting RMI thread %s", thread.getName());
				thread.interrupt();
			}
			catch (Throwable t) {
			}
			thread = null;
		}
	}

	/**
	 * Each initialise method runs the same remote initialisation and polling on its own named
	 * thread so the caller is not blocked.
	 */
	public void initialiseFileSpaceDirs(Ui ui, LogicImpl.FileSpaceInitSettings fsSettings) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				initialiseServer();
			}
		}, "init-file-space-dirs").start();
	}

	public void initialiseIpv6Install(Ui ui) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				initialiseServer();
			}
		}, "init-ipv6-install").start();
	}

	public void initialiseVersionUpgrade(Ui ui, String loadDataPath) {
		// Stored before the thread starts so initialiseServer sends it.
		this.loadDataPath = loadDataPath;
		new Thread(new Runnable() {

			@Override
			public void run() {
				initialiseServer();
			}
		}, "init-version-upgrade").start();
	}

	public void initialiseServerPgDataUpgrade(Ui ui) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				initialiseServer();
			}
		}, "init-pgdata-upgrade").start();
	}

	public void initialiseFixFolderPermissions(Ui ui) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				initialiseServer();
			}
		}, "fix-dir-perms").start();
	}

	/**
	 * Falls back instead of throwing on a remote failure: with old null it returns the local OS
	 * name, otherwise it returns old, so a caller passing its last value keeps it.
	 */
	public String getServerOsName(String old) {
		try {
			return logicServiceRemote.getServerOsName();
		}
		catch (RemoteException e) {
			if (old == null) {
				String localOsName = OsUtil.getOsName();
				LOG.error(e, "Error getting server OS name - defaulting to local value: " + localOsName);
				return localOsName;
			}
			else {
				LOG.error(e, "Error getting server OS name - keeping previous value: " + old);
				return old;
			}
		}
	}

	/**
	 * Same fallback as getServerOsName: a null old gives VIDEO_MANAGER, any other value is
	 * returned unchanged.
	 */
	public RealmSettings.RealmAuthType getPreferredAuthType(RealmSettings.RealmAuthType old) {
		try {
			return logicServiceRemote.getPreferredAuthType();
		}
		catch (RemoteException e) {
			if (old == null) {
				LOG.error(e, "Error getting auth type - defaulting to Video Manager auth");
				return RealmSettings.RealmAuthType.VIDEO_MANAGER;
			}
			else {
				LOG.error(e, "Error getting auth type - keeping previous value: " + old);
				return old;
			}
		}
	}

	/**
	 * Logs in with the stored credentials and client details; any RemoteException becomes a
	 * PssLoginException with LOGIN_ERROR.
	 */
	public PssServerSession getServerSession() throws PssLoginException {

		LOG.info("getServerSession(%s)", connectInfo.credentials);
		PssServerSession session = null;
		try {
			session = logicServiceRemote.getServerSession(connectInfo.credentials, connectInfo.clientConnectInfo);
			// Remembered for quit(), which runs USER_STOP only when this flag was true.
			this.runUserHookScripts = session.getRunUserHookScripts();

			if (this.runUserHookScripts) {
				OsUtil.runHookScript(OsUtil.Hook.USER_START, null);
			}

			return session;
		}
		catch (RemoteException x) {
			LOG.error(x, "Error getting server session");
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "Error logging in to service");
		}
	}

	/**
	 * Does a fresh lookup into a local variable rather than the shared field, so logs can be
	 * fetched after the background connection ended; a failed lookup writes a notice instead of
	 * throwing.
	 */
	public void getLogEntries(OutputStream outStream) throws Exception {
		LOG.info("getLogEntries()");
		try {
			PssServerRemote logicServiceRemote = connectToPssServer(connectInfo.serverAddress, socketFactory,
					rmiHelper);
			if (logicServiceRemote == null) {
				outStream.write("System shutting down, logs not available.".getBytes(StringUtil.UTF8));
			}
			else {
				try {
					// Streams the log through a server-side resource, which is deleted once the
					// transfer completes.
					ServiceResource.ServiceLogResource resource = logicServiceRemote.createServiceLogResource("service-logs");
					resource.transfer(logicServiceRemote, outStream);
					logicServiceRemote.deleteServiceResource(resource);
				}
				catch (ServerException ux) {
					// Only an UnmarshalException cause triggers the single-string fallback; other
					// server errors are rethrown into the outer RemoteException handler, which
					// writes the notice.
					if (ux.getCause() instanceof UnmarshalException) {
						// Fall back to fetching the log entries as a single string
						LOG.warn(ux.getMessage());
						String serverLogEntries = logicServiceRemote.getLogEntries();
						outStream.write(serverLogEntries.getBytes(StringUtil.UTF8));
						outStream.flush();
					}
					else {
						throw ux;
					}
				}
			}
		}
		catch (RemoteException x) {
			LOG.error(x, "Error getting log entries");
			outStream.write("System shutting down, logs not available".getBytes(StringUtil.UTF8));
		}
	}

	/**
	 * Like getLogEntries, looks up the server itself and returns a notice string on any failure
	 * instead of throwing.
	 */
	public String getServiceInformation() {
		LOG.info("getServiceInformation()");
		try {
			PssServerRemote logicServiceRemote = connectToPssServer(connectInfo.serverAddress, socketFactory,
					rmiHelper);
			if (logicServiceRemote == null) {
				return "System shutting down, Service information is not available";
			}
			else {
				return logicServiceRemote.getServiceInformation();
			}
		}
		catch (RemoteException x) {
			LOG.error(x, "Error getting service information");
			return "System shutting down, Service information is not available";
		}
	}

	/**
	 * Returns the object bound as pss-server, or null on any failure, so callers test for null
	 * rather than catch. With a host set, earlier redirects on the shared factory are cleared and
	 * one redirect from this port to this host is added; with a null host the existing redirects
	 * stay.
	 */
	public static PssServerRemote connectToPssServer(ServerAddress address, RmiOverrideSocketFactory socketFactory,
			RmiHelper rmiHelper) {

		if (address.host != null) {
			socketFactory.clearOverrides();
			socketFactory.addClientSocketRedirect(address.port, address.host);
		}

		try {
			// SSL mode is set before startClient so the new connection uses it; a failure here
			// returns null.
			socketFactory.setUseSsl(address.useSsl);
		}
		catch (Exception x) {
			LOG.error(x, "Error setting SSL mode for connecting to PssServer");
			return null;
		}

		LOG.info("Trying to connect to server");
		try {
			rmiHelper.startClient(0, address.host, address.port);

			LOG.info("Connected to Server on %s", address.host);
			PssServerRemote pssServer = (PssServerRemote) RmiHelper.locateServerObject("pss-server");
			LOG.info("Got logicServiceRemote");
			return pssServer;
		}
		catch (NotBoundException nbx) {
			LOG.error(nbx, "Error getting remote logic service.");
		}
		catch (IOException iox) {
			LOG.error("Error connecting to VDS server on %s - %s", address, iox);
		}
		catch (Throwable t) {
			LOG.error(t, "Some other problem:");
		}

		return null;
	}

	/**
	 * Asks the server to start initialising, then polls until a final result, a cleared reference
	 * or a disconnect. INITIALISING and a not-yet-OK status wait 500 ms between polls, and a
	 * failed poll is turned into a FAILED result so the Ui hears of it.
	 */
	private void initialiseServer() {
		try {
			logicServiceRemote.initialiseServer(loadDataPath, ui.isFixFolderPermissionsConfirmed(), true);

			boolean complete = false;
			LogicImpl.InitDetails serverInitStatusDetails = null;

			while (!complete && logicServiceRemote != null && !disconnect.get()) {
				PssServerRemoteImpl.ServerInitResult initResult = null;
				try {
					initResult = logicServiceRemote.getServerInitialiseResult();
				}
				catch (RemoteException rx) {
					initResult = PssServerRemoteImpl.ServerInitResult.failed(new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED,
							"There was an error communicating with the " + Brand.getManagerName() + " background service.", rx));
				}
				if (initResult != null) {
					switch (initResult.result) {
						case FAILED:
							ui.serverSessionInitFailed(initResult.getError());
							complete = true;
							break;
						case INITIALISED:
							// A RemoteException here is not caught inside the loop; it ends
							// polling through the outer handler, which reports the failure to the UI.
							RmiResponse status = logicServiceRemote.getStatus();
							if (status.isOk()) {
								ui.serverInitialised();
								complete = true;
							}
							else {
								LOG.info("Waiting for server. Server state is %s", status.responseCode);
								try {
									// Nothing notifies this monitor, so the wait works as an
									// interruptible sleep; clearing the interrupt lets the loop
									// recheck disconnect, which quit() sets before interrupting.
									synchronized (this) {
										wait(500);
									}
								}
								catch (java.lang.InterruptedException ix) {
									Thread.interrupted();
								}
							}
							break;
						case INITIALISING:
							// Forwards details only when they differ from the last ones shown, so
							// the Ui status and log change once per step rather than on every
							// poll.
							if (initResult.details != null && !initResult.details.equals(serverInitStatusDetails)) {
								serverInitStatusDetails = initResult.details;
								ui.setStartingUpStatus(initResult.details.getDisplayMsg());
								LOG.info("The server is currently initialising (%s).", initResult.details);
							}
							try {
								synchronized (this) {
									wait(500);
								}
							}
							catch (java.lang.InterruptedException ix) {
								Thread.interrupted();
							}
							break;
						default:
							LOG.error("Unrecognised server init result: %s", initResult);
							complete = true;
							break;

					}
				}
				else {
					try {
						synchronized (this) {
							wait(2000);
						}
					}
					catch (java.lang.InterruptedException ix) {
						Thread.interrupted();
					}
				}
			}

		}
		catch (RemoteException e) {
			e.printStackTrace();
			try {
				ui.serverSessionInitFailed(new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED,
						"There was an error communicating with the " + Brand.getManagerName() + " background service.", e));
			}
			catch (RemoteException e2) {
				e2.printStackTrace();
			}
		}

	}

	/**
	 * Body of the background thread: connect, initialise, poll status every 2 s until disconnect
	 * or failure, then report how it ended.
	 */
	private class RmiUiClientProcess implements Runnable {

		protected RmiUiClientProcess() {
			super();
		}

		@Override
		public void run() {

			boolean connectionAchieved = false;

			LOG.info("Running RmiUiClientProcess on %s", connectInfo.serverAddress);
			// Cleared here so a run started after an earlier quit() can poll again.
			disconnect.set(false);
			try {
				logicServiceRemote = connectToPssServer(connectInfo.serverAddress, socketFactory, rmiHelper);
				if (logicServiceRemote != null) {
					connectionAchieved = true;
					initialiseServer();
				}
				while (logicServiceRemote != null && !disconnect.get()) {
					RmiResponse response = logicServiceRemote.getStatus();
					if (!response.isOk()) {
						LOG.info("Server reports unable to serve just now.");
					}

					synchronized (this) {
						// Waits on this inner object, which nothing notifies; an interrupt from
						// quit() leaves the loop through the InterruptedException handler.
						wait(2000);
					}
				}
			}
			catch (java.lang.InterruptedException ix) {
				LOG.info("Thread interrupted.");
				Thread.interrupted();
			}
			catch (Throwable t) {
				LOG.error(t, "Some other problem:");
			}
			finally {
				// Cleared on every exit path so other methods see no live connection.
				logicServiceRemote = null;
			}
			// With no disconnect requested the loop ended through a failure: CONNECTION_LOST if a
			// lookup had succeeded, otherwise ERROR_CONNECTING.
			if (!disconnect.get()) {
				LOG.info("Connection closed but UI not shut down.");
				if (connectionAchieved) {
					ui.error(new ServerConnectionException(ServerConnectionException.ConErr.CONNECTION_LOST, "Connection Lost"));
				}
				else {
					ui.error(new ServerConnectionException(ServerConnectionException.ConErr.ERROR_CONNECTING, "Could not connect to the service"));
				}
			}
			else {
				if (cancelPressed) {
					ui.error(new ServerConnectionException(ServerConnectionException.ConErr.CLIENT_DISCONNECTED, "Client disconnected"));
				}
			}
		}
	}

	/**
	 * Precondition: the background thread must have connected, as this calls the shared reference
	 * directly.
	 */
	public boolean changePssUserPassword(Credentials oldCredentials, Credentials newCredentials)
			throws PssLoginException, RemoteException {
		return logicServiceRemote.changePassword(oldCredentials, newCredentials);
	}

}
