/*
 * Runs a configured number of local grid worker JVMs alongside this process, and also writes their
 * configuration. The constructor creates one WorkerController per configured worker. Each
 * controller owns a monitor thread that launches a child java process with the current JVM, waits
 * for it and relaunches it after a delay, until setState(false) or shutdown interrupts that
 * thread. The static setupConfig path works separately: it writes each worker's settings and RMI
 * property files into a folder named after the worker. It then switches this node to CORE and
 * records the worker count in the init settings.
 */
package com.albenex.pss.manager.logic.grid;

import static com.albenex.pss.manager.model.WebServerConfig.AddressFunction.DEVICE;
import static com.albenex.pss.manager.model.WebServerConfig.AddressFunction.WEB;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

public class QuickGridLogic {
	/**
	 * Each worker gets this many consecutive ports, one for web and one for device traffic;
	 * getBaseHttpListenPort also skips twice this many ports above the WEB listen port.
	 */
	private static final int MAX_GRID_WORKER_LISTEN_ADDRESSES = 2;
	private static final Log LOG = Log.makeLog();
	/**
	 * Indexed by worker number, which setState(int, boolean) uses to find the controller; filled
	 * only by the constructor.
	 */
	private final ArrayList<WorkerController> workers = new ArrayList<>();
	private boolean echoWorkerLogs;
	private final Logic logic;
	/**
	 * When empty, commandParams passes the current process class path with -cp instead of an
	 * argument file.
	 */
	private final Optional<String> classpathFile;

	public QuickGridLogic(Logic logic) {
		this.logic = logic;
		this.echoWorkerLogs = logic.getInitSettings().getQuickGridEchoLogs();
		this.classpathFile = Optional.ofNullable(logic.getInitSettings().getQuickGridClasspathFile());
		// Each WorkerController starts its monitor thread from its own constructor, so workers
		// begin launching while this object is still being built.
		for (int i = 0; i < logic.getInitSettings().getQuickGridWorkerCount(); i++) {
			workers.add(new WorkerController(i));
		}
	}

	public void setState(int worker, boolean enabled) {
		if (worker < 0 || worker >= workers.size()) {
			return;
		}
		workers.get(worker).setState(enabled);
	}

	public void shutdown() {
		// Only interrupts the monitor threads and returns without waiting for them or their child
		// processes to finish.
		workers.forEach(w -> w.setState(false));
	}

	public class WorkerController {
		int worker;
		String name;
		/**
		 * Current monitor thread, or null once it has finished; t and enabled are read and written
		 * under this controller's monitor.
		 */
		Thread t;
		boolean enabled;

		public WorkerController(int worker) {
			this.worker = worker;
			this.name = getAppName(worker);
			setState(true);
		}

		/**
		 * Starting needs enabled to change to true and no thread to exist; stopping only
		 * interrupts, and the thread clears t itself in its finally block.
		 */
		public synchronized void setState(boolean enabled) {
			if (this.enabled == enabled) {
				// Unchanged
				return;
			}
			this.enabled = enabled;
			// If the previous thread is still winding down after a stop, re-enabling only flips
			// the flag and the exiting thread starts its replacement.
			if (enabled && t == null) {
				// Start
				t = new Thread(() -> {
					try {
						// This reads the captured parameter, which is true on this branch, so the
						// loop ends only through InterruptedException or an unchecked exception
						// from runWorker.
						while (enabled) {
							LOG.info("Starting worker %s", name);
							try {
								runWorker();
								// A normal exit of the child, whatever its exit code, is followed
								// by a relaunch after five seconds; a launch IOException waits
								// thirty seconds instead.
								LOG.info("Worker %s exited - restarting in 5s", name);
								Thread.sleep(5000);
							} catch (IOException e) {
								LOG.error(e, "Worker %s launch error - restarting in 30s", name);
								Thread.sleep(30000);
							}
						}
					} catch (InterruptedException e) {
						LOG.info("Worker %s disabled", name);
					} finally {
						// Inside the lambda, this is the WorkerController, so the cleanup takes
						// the same lock as setState.
						synchronized (this) {
							t = null;
							if (this.enabled) {
								// The flag is still true if setState(true) arrived while the
								// thread was winding down, or if an unchecked exception ended the
								// loop; clearing it first stops setState from returning early as
								// unchanged, so a replacement thread starts.
								this.enabled = false;
								setState(true);
							}
						}
					}
				}, name + "-quick-grid-monitor");
				t.start();
			} else if (!enabled && t != null) {
				// Stop
				LOG.info("Stopping %s", name);
				// If the thread is sleeping, the interrupt throws InterruptedException there and
				// ends the loop; runWorker also declares that exception.
				t.interrupt();
			}
		}

		private void runWorker() throws InterruptedException, IOException {
			ProcessCommand cmd = ProcessCommand.withArgs(getJavaExe(), commandParams()).setDescription(name);
			LOG.info("Running: " + cmd.toCommand());
			cmd.setTerminateOnInterruptedException(true);
			int result = ProcessUtils.execForeground(cmd, null, null, true, true, echoWorkerLogs);
			// The exit code is only logged; the monitor loop relaunches regardless.
			LOG.info("Result of run (" + cmd.toCommand() + ")=" + result);

		}

		private String getJavaExe() {
			// Launches the child with the same Java installation as this process, as
			// <java.home>/bin/java.
			String separator = System.getProperty("file.separator");
			return System.getProperty("java.home") + separator + "bin" + separator + "java";
		}

		private String[] commandParams() {
			ArrayList<String> commandParams = new ArrayList<>();
			if (classpathFile.isPresent()) {
				// The java launcher expands an @file argument into the options listed in that
				// file, so the class path comes from the configured file.
				commandParams.add("@" + classpathFile.get());
			} else {
				commandParams.addAll(List.of("-cp", System.getProperty("java.class.path")));
			}
			// JVM options must come before the main class name, which is last, or they would be
			// passed to the worker as program arguments; pss.appname carries the worker name, e.g.
			// worker1.
			commandParams.addAll(List.of("-ea", "-Xmx" + logic.getInitSettings().getQuickGridWorkerMemoryConfig(),
					"-Dlog.initial.dir=service-auto", "-Dpss.appname=" + name,
					"--add-opens", "java.base/java.lang=ALL-UNNAMED",
					"--add-opens", "java.base/java.io=ALL-UNNAMED",
					"--add-opens", "java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED",
					"--add-opens", "java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED",
					"--add-opens", "java.xml/com.sun.org.apache.xerces.internal.util=ALL-UNNAMED",
					"--add-opens", "java.base/java.time=ALL-UNNAMED",
					"--add-opens", "java.base/java.util=ALL-UNNAMED",
					"--add-opens", "java.base/java.security.cert=ALL-UNNAMED",
					"--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
					"--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
					"com.albenex.pss.service.PssUnixLogicService"));
			return commandParams.toArray(new String[0]);
		}
	}

	/** Update config */
	public static void setupConfig(Logic logic, int workerCount, boolean overwriteConfig) throws IOException {
		LOG.info("Setting up %s quick grid workers", workerCount);
		final File parentFolder;
		try {
			// Worker folders are siblings of this application's data folder, so worker index 0
			// uses <parent>/worker1; a missing data folder is rethrown as an Error.
			parentFolder = OsUtil.getAppDataDir().getParentFile();
		} catch (FileNotFoundException e) {
			throw new Error(e);
		}
		for (int i = 0; i < workerCount; i++) {
			String appName = getAppName(i);
			File instanceFolder = new File(parentFolder, appName);
			final File configFile;
			final File rmiConfigFile;
			if (OsUtil.isWindows()) {
				configFile = new File(new File(instanceFolder, "config"), "settings.txt");
				rmiConfigFile = new File(new File(instanceFolder, "config"), "rmi-settings.txt");
			} else {
				configFile = new File(instanceFolder, ".pss");
				rmiConfigFile = new File(instanceFolder, "rmi-settings.txt");
			}
			// On both platforms the two files share one parent folder, so creating it here also
			// covers the RMI file.
			configFile.getParentFile().mkdirs();
			if (!configFile.getParentFile().isDirectory()) {
				throw new IOException("Failed to create folder " + configFile.getParentFile());
			}
			TypedProperties properties = new TypedProperties();
			TypedProperties rmiProperties = new TypedProperties();
			// With overwriteConfig false, existing values are loaded so setPropDefault keeps them;
			// with it true, both files are rebuilt from defaults.
			if (!overwriteConfig) {
				if (configFile.exists()) {
					try (FileInputStream fin = new FileInputStream(configFile)) {
						properties.load(fin);
					}
				}
				if (rmiConfigFile.exists()) {
					try (Reader r = IoUtil.utf8Reader(rmiConfigFile)) {
						rmiProperties.load(r);
					}
				}
			}

			configureWorker(logic, i, properties, rmiProperties);

			LOG.info("Writing %s", configFile);
			try (FileOutputStream fout = new FileOutputStream(configFile)) {
				properties.store(fout, appName + " Properties File");
			}
			try (Writer w = IoUtil.utf8Writer(rmiConfigFile)) {
				rmiProperties.store(w, appName + " RMI Properties File");
			}
			try {
				LOG.info("Fixing permissions on %s", configFile.getParentFile());
				// Runs after both files are written; any failure, including an Error, becomes an
				// IOException that skips the remaining workers and the core step.
				OsUtil.checkPrivateDirPermissions(DirPermissionCheckPolicy.BEST_EFFORT_FIX_ALL,
						configFile.getParentFile());
			} catch (Throwable e) {
				throw new IOException(e);
			}
		}
		// Core and init settings are updated once, after every worker folder has been written.
		configureCore(logic, workerCount, overwriteConfig);
	}

	private static void configureCore(Logic logic, int workerCount, boolean overwrite) throws IOException {
		HashMap<String, String> newSettings = new HashMap<>();

		GridCoreSettings currentCoreSettings = logic.getSettings().getGridCoreSettings();
		boolean settingsUpdate = false;
		// Enabling the core also queues grid.nodeType=CORE for the init settings written at the
		// end of this method.
		if (!currentCoreSettings.enabled) {
			newSettings.put("grid.nodeType", "CORE");
			currentCoreSettings.enabled = true;
			settingsUpdate = true;
		}
		// The grid URL uses the WEB listen address with host localhost, and is recomputed on
		// overwrite even when one exists.
		if (StringUtil.isEmpty(currentCoreSettings.gridUrl) || overwrite) {
			var webServerConfig = logic.getSettings().vdsSettings().getWebServerConfig();
			var listenAddressConfig = webServerConfig.getDefaultListenAddressForFunction(WEB);
			currentCoreSettings.gridUrl = listenAddressConfig.getFormattedUrl("localhost");
			settingsUpdate = true;
		}
		if (!StringUtil.areEqual(currentCoreSettings.workerDatabaseHost,
				logic.getInitSettings().getDbHost())) {
			currentCoreSettings.workerDatabaseHost = logic.getInitSettings().getDbHost();
			settingsUpdate = true;
		}
		// A persisted update under the system audit session happens only when a core setting
		// changed.
		if (settingsUpdate) {
			logic.settingsLogic().updateSettings(s -> s.setGridCoreSettings(currentCoreSettings),
					AuditSession.SYSTEM);
		}
		// The init settings file is rewritten only when the node type or the worker count has to
		// change.
		if (workerCount != logic.getInitSettings().getQuickGridWorkerCount()) {
			newSettings.put("quickGrid.workerCount", "" + workerCount);
		}
		if (!newSettings.isEmpty()) {
			LOG.info("Writing %s", OsUtil.getAppConfigFile());
			logic.getInitSettings().updateSettings(newSettings);
		}
	}

	private static void configureWorker(Logic logic, int worker, TypedProperties properties,
			TypedProperties rmiProperties) {
		var webServerConfig = logic.getSettings().vdsSettings().getWebServerConfig();
		var webListenAddress = webServerConfig.getDefaultListenAddressForFunction(WEB);
		var webPublicAddress = webServerConfig.getWebPublicAddressOrFallback();
		var deviceListenAddress = Optional.ofNullable(webServerConfig.getDefaultListenAddressForFunction(DEVICE))
				.orElse(webListenAddress);
		var devicePublicAddress = webServerConfig.getDevicePublicAddressOrFallback();

		int baseTcpPort = getBaseHttpListenPort(logic, worker);
		int webTcpPort = baseTcpPort;
		boolean webUseSsl = webPublicAddress.isSsl();
		String webServerHost = webPublicAddress.parse().host;
		// This is a reference comparison: the two are the same object when no DEVICE listen
		// address exists and the WEB one was used as fallback, and then both share one port.
		int deviceTcpPort = webListenAddress == deviceListenAddress
				? webTcpPort
				: baseTcpPort + 1;
		boolean deviceUseSsl = devicePublicAddress.isSsl();
		String deviceServerHost = devicePublicAddress.parse().host;

		// put replaces values loaded from an existing file, while setPropDefault keeps them, so
		// the node type, core host, ports and URLs are always regenerated.
		properties.put("grid.nodeType", "WORKER");
		setPropDefault(properties, "grid.worker.name", getAppName(worker));

		// RMI ports default to 9066 plus the worker index, e.g. 9066 for worker1 and 9067 for
		// worker2.
		setPropDefault(rmiProperties, "rmi.server.port", "" + (9066 + worker));
		properties.put("grid.worker.coreHost",
				"ws://localhost:" + logic.getInitSettings().getGridWebsocketPort());
		// Maps the configured WEB listen port to this worker's own port, so the workers do not
		// share a port.
		properties.put("web.listen.port." + webListenAddress.port, "" + webTcpPort);
		properties.put("grid.web.url", WebServerConfig.getWebUri("localhost", webTcpPort, webUseSsl));
		setPropDefault(properties, "grid.worker.isMediaServer", "true");
		// Media URLs combine the public web host and its SSL flag with the worker's own port, not
		// the public port.
		properties.put("grid.worker.baseMediaUrl",
				WebServerConfig.getWebUri(webServerHost, webTcpPort, webUseSsl) + "/media/");
		setPropDefault(properties, "codec.workers", "1");
		setPropDefault(properties, "grid.worker.isDownloadServer", "true");
		if (webListenAddress != deviceListenAddress) {
			properties.put("web.listen.port." + deviceListenAddress.port, "" + deviceTcpPort);
		}
		properties.put("grid.worker.baseDownloadUrl",
				WebServerConfig.getWebUri(deviceServerHost, deviceTcpPort, deviceUseSsl)
						+ "/api-upload/agent-async/");
		setPropDefault(properties, "export.runners", "1");

	}

	private static void setPropDefault(TypedProperties properties, String key, String value) {
		properties.put(key, properties.getOrDefault(key, value));
	}

	private static String getAppName(int worker) {
		// Converts the zero-based index into a one-based name, e.g. 0 gives worker1.
		return "worker" + (worker + 1);
	}

	private static int getBaseHttpListenPort(Logic logic, int worker) {
		var webServerConfig = logic.getSettings().vdsSettings().getWebServerConfig();
		var listenAddressConfig = webServerConfig.getDefaultListenAddressForFunction(WEB);
		// With WEB port 8080, worker 0 gets 8084 (and 8085 for a separate device address), and
		// worker 1 gets 8086.
		return listenAddressConfig.port + 2 * MAX_GRID_WORKER_LISTEN_ADDRESSES + worker
				* MAX_GRID_WORKER_LISTEN_ADDRESSES;
	}

}
