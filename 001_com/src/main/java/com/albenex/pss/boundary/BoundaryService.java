/*
 * Starts the boundary service as a separate dotnet process, keeps it running, and restarts it when
 * it exits or when certain settings change. The constructor checks that the runtime, app directory
 * and DLL exist, writes the app settings file and, on a DB core, registers two config listeners
 * before the first launch. launch() copies the current EMAPI and USB transfer settings into
 * fields, builds the command line and hands start() to a single-thread executor. start() blocks on
 * the process and then schedules the next recompute-and-launch. Fields process, stopped and paused
 * are read and written under processMutex. shuttingDown() should come before shutdown(), so that a
 * forced kill is not followed by a restart.
 */
package com.albenex.pss.boundary;

import com.albenex.pss.boundary.api.BoundaryServiceClient;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import jakarta.ws.rs.core.UriBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Launches, for the first time or from a settings change, and manages the lifecycle of our
 * Boundary Service component, which runs as a process separate to the PSS web app. If this process
 * exits, we automatically restart it.
 */
public class BoundaryService {

  private final static Log LOG = Log.makeLog();

  public static final String DEFAULT_BOUNDARY_LISTEN_ADDRESS = "";
  /**
   * Used by launch() in place of a listen port of 0.
   */
  public static final int DEFAULT_BOUNDARY_LISTEN_PORT = 9082;

  /**
   * Environment variable names used to hand the Base64 keystore and passphrase to the process, so
   * they never appear in its argument list.
   */
  public static final String BS_ENV_KEYSTORE = "bs-keystore";
  public static final String BS_ENV_PASSWORD = "bs-password";

  private final Logic logic;
  private final ScheduledExecutorService executor;
  /**
   * Guards process, stopped and paused, which are touched by the executor thread, the config
   * listeners, shutdown calls and the dev methods.
   */
  private final Object processMutex = new Object();
  private final BoundaryServiceErrorHandler errorHandler;
  /**
   * Read once at construction; a later change to the grid password is not seen until a new
   * BoundaryService is built.
   */
  private final String gridPassword;

  /**
   * The file fields stay null when the constructor returns early, so launch() must not run in that
   * case; the listeners and the first launch are only set up after every check passes.
   */
  private File dotnetExe;
  private File boundaryServiceDll;
  private File appsettingsFile;
  /**
   * The address from the last recompute, or null when no EMAPI listen address is configured.
   */
  private ServerAddress listenAddress;
  /**
   * sslRequired, certificate, certificateForwardingEnabled and wgAppConnectionsEnabled hold the
   * values used by the last launch(); the change checks compare current settings against them.
   */
  private boolean sslRequired;
  private VdsCertificate certificate;
  private boolean certificateForwardingEnabled;
  private boolean wgAppConnectionsEnabled;

  private BoundaryServiceClient client;
  /**
   * Non-null only while start() is waiting on a running process.
   */
  private ProcessUtils.BackgroundProcess process;
  private boolean stopped;  // stopped for good (e.g. app shutting down)
  private boolean paused;   // paused / manually stopped


  public BoundaryService(Logic logic) {
    this(logic, ThreadUtil.newSingleThreadScheduledExecutor("boundary-service", 0, false, false));
  }

  /**
   * Protected so that a caller can supply its own executor, for example one that runs tasks at
   * once.
   */
  protected BoundaryService(Logic logic, ScheduledExecutorService executor) {
    this.logic = logic;
    this.executor = executor;

    InitSettings initSettings = logic.getInitSettings();
    this.gridPassword = logic.getSettings().getGridCoreSettings().password;

    // The client is created before any of the early returns, so getClient() returns an object even
    // when the service is disabled or cannot start.
    createCoreApiClient(
      initSettings.getBoundaryServiceInternalListenAddress(),
      initSettings.getBoundaryServiceInternalListenPort());
    this.errorHandler = new BoundaryServiceErrorHandler(logic);

    if (!initSettings.getStartBoundaryService()) {
      LOG.info("Boundary service is disabled");
      return;

    } else if (PlatformInfo.get() != null) {
      LOG.info("Boundary service unsupported on this platform");
      return;
    }

    this.dotnetExe = new File(OsUtil.getDotnetRuntimeExe());
    if (!dotnetExe.exists()) {
      LOG.error("Dotnet runtime executable not found, cannot start boundary service (expected at path %s)", dotnetExe.getAbsolutePath());
      return;
    }

    File boundaryServiceDir = new File(OsUtil.getBoundaryServiceDir());
    if (!boundaryServiceDir.exists()) {
      LOG.error("Boundary service app directory not found, cannot start boundary service (expected at path %s)", boundaryServiceDir.getAbsolutePath());
      return;
    }

    this.boundaryServiceDll = new File(boundaryServiceDir, "Albenex.Boundary.WebAPI.dll");
    if (!boundaryServiceDll.exists()) {
      LOG.error("Boundary service DLL file not found, cannot start boundary service (expected at path %s)", boundaryServiceDll.getAbsolutePath());
      return;
    }

    this.appsettingsFile = new File(boundaryServiceDir, "appsettings.Production.json");

    // Write the appsettings.Production.json file. If this fails we carry on regardless with the defaults that
    // are already in the file.
    try {
      BoundaryServiceAppSettingsGenerator.prepareAppSettingsFile(boundaryServiceDir, initSettings);
    } catch (Throwable t) {
      LOG.error(t, "Failed to write updated appsettings file, continuing with defaults...");
    }

    // The listeners are only registered on the DB core, since their handlers call
    // restartBoundaryServices on the grid logic.
    if (logic.gridLogic().isDbCore()) {
      logic.addServerListener(new RestartBsOnAddressChangeListener());
      logic.addServerListener(new RestartBsOnUsbTransferEnabledChangeListener());
    }

    recomputeListenAddressAndLaunchIfRequired();
  }

  /**
   * Prefers the first EMAPI-only public address, using both its host and port. Otherwise it
   * combines the host of the device public address with the port of the EMAPI listen address. It
   * returns null when there is no EMAPI-only address and either of those two is missing. The
   * scheme is always https.
   */
  public static URI getPublicUri(WebServerConfig webServerConfig) {
    List<PublicAddressConfig> emapiPublicAddresses = webServerConfig.getEmapiOnlyPublicAddresses();
    if (!emapiPublicAddresses.isEmpty()) {
      ServerAddress addr = emapiPublicAddresses.get(0).parse();
      return UriBuilder.newInstance().scheme("https").host(addr.host).port(addr.port).build();
    } else {
      PublicAddressConfig devicePublicAddr = webServerConfig.getDevicePublicAddress();
      ListenAddressConfig listenAddr = webServerConfig.getEmapiListenAddressIfAny();
      if (listenAddr != null && devicePublicAddr != null) {
        return UriBuilder.newInstance().scheme("https").host(devicePublicAddr.parse().host).port(listenAddr.port).build();
      }
    }

    return null;
  }


  /**
   * Reacts only when VDS server settings changed and the EMAPI address, port, SSL, certificate or
   * forwarding flag differs from what the last launch used.
   */
  private class RestartBsOnAddressChangeListener implements PssServerListener.ConfigChangeListener {
    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
      if (changes.vdsServerSettingsUpdated && isEmapiListenAddressUpdated()) {
        boolean launch = false;
        synchronized (processMutex) {
          // Ensure if we have multiple boundary services that they will be restarted (hopefully orchestrated) on all cores.
          logic.gridLogic().restartBoundaryServices("EMAPI listen address changed");
          // Only relaunch locally when no process is running and the service is not stopped for
          // good. A running process is expected to exit after the grid restart, and start() will
          // then relaunch it.
          launch = process == null && !stopped;
        }

        if (launch) {
          // Recomputes the listen address first, because the EMAPI listen address is what changed.
          recomputeListenAddressAndLaunchIfRequired();
        }
      }
    }
  }

  /**
   * Same pattern as the address listener, triggered by a change to the USB transfer enabled flag.
   */
  private class RestartBsOnUsbTransferEnabledChangeListener implements PssServerListener.ConfigChangeListener {
    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
      if (changes.usbTransferUpdated && isUsbTransferEnabledUpdated()) {
        boolean launch = false;
        synchronized (processMutex) {
          // Ensure if we have multiple boundary services that they will be restarted (hopefully orchestrated) on all cores.
          logic.gridLogic().restartBoundaryServices("USB transfer enablement changed");
          launch = process == null && !stopped;
        }
        if (launch) {
          // Calls launch() directly and so reuses the listen address from the previous recompute.
          launch();
        }
      }
    }
  }

  /** The {@link BoundaryServiceClient} used to control and communicate with boundary services running on this core. */
  public BoundaryServiceClient getClient() {
    return client;
  }

  /**
   * Called when the server is shutting down, so that if the process terminates as a result we don't attempt to
   * restart it.
   */
  public void shuttingDown() {
    synchronized (processMutex) {
      // A second call does nothing, so the executor is only shut down once.
      if (stopped) {
        return;
      }

      this.stopped = true;
    }

    // Cancels any scheduled restart and tries to interrupt the executor thread if it is blocked
    // waiting on the process.
    executor.shutdownNow();
  }

  /** Forcibly stops the boundary service process if it is still running. */
  public void shutdown() {
    synchronized (processMutex) {
      // Held under the mutex so that start() cannot replace the process reference while it is
      // being killed.
      if (this.process != null && this.process.isRunning()) {
        LOG.info("Boundary service has not stopped by itself after initiating shut down, forcibly stopping it");
        this.process.destroyForcibly();
      }
    }
  }

  /** Handle an error from a boundary service on another core. */
  public void handleErrorFromGrid(BoundaryServiceError error, String errorDetails) {
    // The final true marks the error as coming from the grid rather than from this core's own
    // process.
    errorHandler.handle(error, errorDetails, true);
  }

  /**
   * Determine the address that the boundary service should listen on (based on the configured EMAPI listen address).
   *
   * @return the address to listen on, or null if no EMAPI listen address is configured.
   */
  private ServerAddress computeBoundaryServiceListenAddress() {
    WebServerConfig webConfig =  logic.getSettings().get().getWebServerConfig();

    ListenAddressConfig emapiListenAddress = webConfig.getEmapiListenAddressIfAny();
    if (emapiListenAddress == null) {
      return null;
    }

    // The init settings may override the configured EMAPI listen port; 0 means no override.
    final int overrideListenPort = logic.getInitSettings().getWebserverListenPort(emapiListenAddress.port);
    // Example: a configured port of 8443 with an override of 0 listens on 8443, while an override
    // of 9443 listens on 9443.
    final int port = overrideListenPort == 0 ? emapiListenAddress.port : overrideListenPort;
    return new ServerAddress(emapiListenAddress.host, port, true);
  }

  /**
   * Each restart path goes through this method, so a changed EMAPI listen address is picked up on
   * the next launch; a null address leaves the service not running.
   */
  private void recomputeListenAddressAndLaunchIfRequired() {
    this.listenAddress = computeBoundaryServiceListenAddress();
    if (this.listenAddress == null) {
      LOG.error("No EMAPI listen address is configured, so the boundary service will not be started");

    } else {
      launch();
    }
  }

  /**
   * With no address from the last recompute, any newly configured address counts as a change.
   * Otherwise a removed address, or any difference in forwarding, SSL, certificate, host or port,
   * counts as a change.
   */
  private boolean isEmapiListenAddressUpdated() {
    ListenAddressConfig existing = logic.getSettings().get().getWebServerConfig().getEmapiListenAddressIfAny();

    if (listenAddress == null) {
      return existing != null;

    } else {
      return existing == null
        || existing.useCertificateForwarding != certificateForwardingEnabled
        || existing.useSsl != sslRequired
        || !Objects.equals(existing.certificate, certificate)
        || !StringUtil.areEqual(existing.host, listenAddress.host)
        || existing.port != listenAddress.port;
    }
  }

  private boolean isUsbTransferEnabledUpdated() {
    UsbTransferConfig config = logic.getSettings().getUsbTransferConfig();
    // A missing USB transfer config counts as disabled here.
    boolean existing = config != null ? config.enabled : false;
    return existing != wgAppConnectionsEnabled;
  }

  private void launch() {
    final InitSettings initSettings = logic.getInitSettings();
    final String coreHost = Optional.ofNullable(initSettings.getGridCoreListenHost()).orElse("localhost");  // OK to call by name as we know we're on the same machine as BS
    final int corePort = logic.gridLogic().getGridWebsocketPort();
    final ListenAddressConfig emapiListenAddress = logic.getSettings().get().getWebServerConfig().getEmapiListenAddressIfAny();

    // With no EMAPI listen address, SSL stays required and no certificate or forwarding is used.
    if (emapiListenAddress == null) {
      this.sslRequired = true;
      this.certificateForwardingEnabled = false;
      this.certificate = null;
    } else {
      this.sslRequired = emapiListenAddress.useSsl;
      this.certificateForwardingEnabled = emapiListenAddress.useCertificateForwarding;
      this.certificate = emapiListenAddress.certificate;
    }

    // If no USB transfer config has been saved yet, fall back to the init setting rather than treating null as false.
    final UsbTransferConfig usbTransferConfig = logic.getSettings().get().getUsbTransferConfig();
    this.wgAppConnectionsEnabled = (usbTransferConfig != null) ? usbTransferConfig.enabled : initSettings.isBoundaryServiceWgAppConnectionsEnabled();

    // Test mode is also forced when running under JUnit.
    final boolean testMode = initSettings.isBoundaryServiceTestMode() || OsUtil.RUNNING_IN_JUNIT;
    final ProcessCommand launchCommand = buildBoundaryServiceLaunchCommand(
      dotnetExe.getAbsolutePath(),
      boundaryServiceDll.getAbsolutePath(),
      appsettingsFile.getAbsolutePath(),
      coreHost,
      String.valueOf(corePort),
      this.gridPassword,
      StringUtil.defaultIfEmpty(listenAddress.host, "0.0.0.0"),
      listenAddress.port == 0 ? DEFAULT_BOUNDARY_LISTEN_PORT : listenAddress.port,
      initSettings.getBoundaryServiceInternalListenAddress(),
      initSettings.getBoundaryServiceInternalListenPort(),
      testMode,
      sslRequired,
      certificate,
      certificateForwardingEnabled,
      initSettings.getBoundaryServiceCertificateForwardingHeader(),
      initSettings.getBoundaryServiceWebsocketKeepaliveTimeout(),
      initSettings.getBoundaryServiceEmapiKeepaliveTimeoutDefault(),
      initSettings.getBoundaryServiceEmapiKeepaliveTimeoutCheckout(),
      initSettings.getBoundaryServiceEmapiKeepaliveTimeoutVehicle(),
      initSettings.getBoundaryServiceMapV300ToV700(),
      initSettings.isBoundaryServiceAgencyIdEnforced(),
      initSettings.getBoundaryServiceLogLevel(),
      initSettings.isJsonLoggingEnabled(),
      initSettings.isBoundaryServiceLogRequestHeadersRequired(),
      initSettings.isBoundaryServiceAgentVerifyServerCerts(),
      wgAppConnectionsEnabled,
      initSettings.isM500EEnabled(),
      initSettings.isM500EPrototypeCertificateSupported(),
      initSettings.isM500PeerAssistedRecordingV1Selected());

    if (testMode) {
      LOG.warn("Starting Boundary service in TEST mode... alternate device authentication scheme is in use");
    } else {
      LOG.info("Starting Boundary service...");
    }

    // The process is started on the executor thread because start() blocks until the process
    // exits.
    executor.execute(() -> start(launchCommand));
  }

  private void start(ProcessCommand launchCommand) {
    final int restartTime = logic.getInitSettings().getBoundaryServiceRestartTimeSeconds();

    try {
      Instant startTime;
      synchronized (processMutex) {
        // This check makes duplicate launches harmless: a second start() while a process runs, or
        // after shuttingDown(), returns without starting anything.
        if (process != null || stopped) {
          return;  // already running, or stopped for good
        } else if (paused) {
          LOG.info("Manual stop requested, ignoring attempt to start the boundary service");
          return;
        }

        startTime = DateUtil.getInstantMs();
        // If launchProcess throws, process stays null and the catch block schedules a retry after
        // the restart delay.
        process = launchProcess(launchCommand);
      }

      // wait for the process to stop
      int exitCode = process.waitFor();

      synchronized (processMutex) {
        process = null;
        // After a manual stop the process is not restarted; dev_manualStart() clears the pause and
        // launches it again.
        if (paused) {
          return;
        }
      }

      // A failure within the first minute after starting restarts after a delay, anything else restarts immediately.
      if (exitCode != 0 && !startTime.isBefore(DateUtil.getInstant().minusSeconds(60))) {
        LOG.info("Boundary service exited [%s], restarting in %s seconds...", exitCode, restartTime);
        // Negative exit codes are only logged; positive ones are passed to the error handler.
        if (exitCode > 0) {
          errorHandler.handleExitCode(exitCode);
        }
        executor.schedule(this::recomputeListenAddressAndLaunchIfRequired, restartTime, TimeUnit.SECONDS);
      } else {
        LOG.info("Boundary service exited [%s], restarting immediately", exitCode);
        executor.execute(this::recomputeListenAddressAndLaunchIfRequired);
      }
    } catch (Throwable t) {
      LOG.error(t, "Boundary Service launcher completed with error, retrying in %s seconds", restartTime);
      executor.schedule(this::recomputeListenAddressAndLaunchIfRequired, restartTime, TimeUnit.SECONDS);

      // Restores the interrupt flag, which the wait cleared when it threw.
      if (t instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Protected so that process creation can be replaced, for example to return a process that never
   * really runs.
   */
  protected ProcessUtils.BackgroundProcess launchProcess(ProcessCommand launchCommand) throws IOException {
    return ProcessUtils.execBackground(launchCommand);
  }

  private void createCoreApiClient(String listenAddress, int listenPort) {
    this.client = new BoundaryServiceClient(listenAddress, listenPort);
  }

  /**
   * Build a command that should launch the BoundaryService
   */
  private static ProcessCommand buildBoundaryServiceLaunchCommand(
      String dotnetExePath,
      String boundaryServiceDllPath,
      String appsettingsPath,
      String coreHost,
      String corePort,
      String gridPassword,
      String externalListenAddress,
      int externalListenPort,
      String internalListenAddress,
      int internalListenPort,
      boolean testMode,
      boolean sslRequired,
      VdsCertificate certificate,
      boolean certificateForwardingEnabled,
      String certificateForwardingHeader,
      int websocketKeepaliveTimeout,
      int emapiKeepaliveTimeoutDefault,
      int emapiKeepaliveTimeoutCheckout,
      int emapiKeepaliveTimeoutVehicle,
      boolean mapV300ToV700,
      boolean enforceAgencyId,
      String logLevel,
      boolean jsonLoggingEnabled,
      boolean logRequestHeaders,
      boolean agentVerifyServerCert,
      boolean wgAppConnections,
      boolean isM500EEnabled,
      boolean isM500EPrototypeCertificateSupported,
      boolean isM500PeerAssistedRecordingV1Selected) {

    File logFolder = Log.getLogFolder();
    String logArg;
    if (logFolder != null) {
      logArg = logFolder.getAbsolutePath();
    } else {
      // With no log folder, --none is passed as the logging target.
      logArg = "--none";
    }

    ProcessCommand launchCommand = ProcessCommand.withArgs(
      dotnetExePath,
      boundaryServiceDllPath,
      "--settings", appsettingsPath,
      "--logging", logArg,
      "--core-host", coreHost,
      "--core-port", String.valueOf(corePort),
      "--core-listen-host", internalListenAddress,
      "--core-listen-port", String.valueOf(internalListenPort),
      "--web-listen-host", externalListenAddress,
      "--web-listen-port", String.valueOf(externalListenPort),
      "--local-service", "true"
    );

    // The password is left out when it is null or empty.
    if (!StringUtil.isEmpty(gridPassword)) {
      launchCommand.add("--core-password", gridPassword);
    }

    if (testMode) {
      launchCommand.add("--test-mode", "true");
    }

    if (!sslRequired) {
      launchCommand.add("--ssl-required", "false");
    }

    if (certificateForwardingEnabled) {
      launchCommand.add("--cert-fwd-enabled", "true");
    }

    if (certificateForwardingHeader != null) {
      launchCommand.add("--cert-fwd-header", certificateForwardingHeader);
    }

    if (websocketKeepaliveTimeout > 0) {
      launchCommand.add("--websocket-keepalive-timeout", String.valueOf(websocketKeepaliveTimeout));
    }

    // The three EMAPI keepalive flags are left out when they equal 60, 15 and 60 seconds
    // respectively; for example, a checkout timeout of 20 adds --emapi-keepalive-timeout-checkout
    // 20.
    if (emapiKeepaliveTimeoutDefault != 60) {
      launchCommand.add("--emapi-keepalive-timeout-default", String.valueOf(emapiKeepaliveTimeoutDefault));
    }

    if (emapiKeepaliveTimeoutCheckout != 15) {
      launchCommand.add("--emapi-keepalive-timeout-checkout", String.valueOf(emapiKeepaliveTimeoutCheckout));
    }

    if (emapiKeepaliveTimeoutVehicle != 60) {
      launchCommand.add("--emapi-keepalive-timeout-vehicle", String.valueOf(emapiKeepaliveTimeoutVehicle));
    }

    if (mapV300ToV700) {
      launchCommand.add("--map-v300-to-v700", "true");
    }

    if (!enforceAgencyId) {
      launchCommand.add("--enforce-agency-id", "false");
    }

    if (!StringUtil.isEmpty(logLevel)) {
      launchCommand.add("--log-level", logLevel);
    }

    if (jsonLoggingEnabled) {
      launchCommand.add("--json-logging-enabled", "true");
    }

    if (logRequestHeaders) {
      launchCommand.add("--log-request-headers", "true");
    }

    if (agentVerifyServerCert) {
      launchCommand.add("--agent-verify-server-cert", "true");
    }

    if (wgAppConnections) {
      launchCommand.add("--wgapp-connections-enabled", "true");
    }

    if (isM500EPrototypeCertificateSupported) {
      launchCommand.add("--m500e-prototype-certificate-supported", String.valueOf(isM500EPrototypeCertificateSupported));
    }

    if (isM500EEnabled) {
      launchCommand.add("--m500e-enabled", String.valueOf(isM500EEnabled));
    }

    if (isM500PeerAssistedRecordingV1Selected) {
      launchCommand.add("--m500-peer-assisted-recording-v1-selected", String.valueOf(isM500PeerAssistedRecordingV1Selected));
    }

    // Both the certificate bytes and the passphrase bytes are Base64-encoded into the environment
    // variables; a null or empty certificate sets neither variable.
    if (certificate != null && !certificate.isEmpty()) {
      final Base64.Encoder encoder = Base64.getEncoder();
      launchCommand.setEnv(BS_ENV_KEYSTORE, encoder.encodeToString(certificate.getCertificate()));
      launchCommand.setEnv(BS_ENV_PASSWORD, encoder.encodeToString(certificate.getPassphrase()));
    }

    return launchCommand;
  }

  /** Called when the local boundary service connects; clears any existing errors. */
  public void localServiceConnected() {
    // Clears errors held by the error handler, including ones recorded from the grid.
    errorHandler.clearErrors();
  }


  //
  // support for developer mode manual stopping and starting of the boundary service
  //

  /** Developer method: prevents the boundary service from being (re)started until {@link #dev_manualStart()} is called. */
  public void dev_prepareForManualStop() {
    // Only blocks future starts and does not stop a running process; start() checks paused both
    // before launching and after the process exits.
    synchronized (processMutex) {
      this.paused = true;
    }
  }

  /** Developer method: if paused and the process is not running, resumes and launches the boundary service. */
  public void dev_manualStart() {
    synchronized (processMutex) {
      // Does nothing while a process is still running, so it must be called after the paused
      // process has exited.
      if (paused && process == null) {
        paused = false;
        // Runs launch() on the executor with the existing listen address, not a recomputed one.
        executor.execute(this::launch);
      }
    }
  }
}
