/*
 * Keeps the link between this program and the remote vault server by running a connector thread
 * and a notifier thread that share one web client wrapper, one status monitor and one export
 * tracker. logicInitComplete must run first: it subscribes to configuration changes, copies the
 * connection settings into fields and starts the threads if a server is configured. Later setting
 * or FIPS proxy changes compare against those copies, stop both threads and start them again. The
 * Jetty HTTP client is built lazily on the connector's first web client request and is torn down
 * when the connector reports it has stopped. Export, upload and image calls go through the shared
 * wrapper, so they fail or wait while no web client is attached.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.metadata.EstateStateMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.monitor.VdsClientFailWarning;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;
import com.albenex.pss.manager.model.vds.proxy.VdsSiteProxyManager;
import com.albenex.pss.manager.util.ClockUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.ThrowingPrintWriter;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.http.SimpleVdsHttpClient;
import com.albenex.pss.util.json.Transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Class that maintains the state and logic of the connection between the VAMS and the Vault Server.
 */
public class VdsClient {
    private static final Log LOG = Log.makeLog();
    /**
     * Idle timeout given to the Jetty client, so a pooled connection with no traffic for 70
     * seconds is closed.
     */
    private static final int SOCKET_IDLE_TIMEOUT_MS = 70000;
    /**
     * Used to size the response limit in fetchSiteSecret: 2 * 1024 * 1024 gives 2,097,152 bytes.
     */
    private static final int MEBIBYTE = 1024 * 1024;

    /**
     * Null until logicInitComplete runs, so almost every other method needs that call first.
     */
    private Logic logic;
    private ReplicationLogic replicationLogic;
    /**
     * Shared with the connector, the notifier and the alert monitor, so all of them report into
     * one status; shutdown() shuts it down last.
     */
    private final VdsStatusMonitor state = new VdsStatusMonitor();
    /**
     * Created in logicInitComplete, so addAlertListener and removeAlertListener can only be used
     * after that call.
     */
    private VdsClientAlertStatusMonitor clientState;

    /**
     * Once set by shutdown(), startIfRequired returns at once, so a late configuration event
     * cannot restart the threads.
     */
    private boolean shutdown;

    // Process and connection state. Any connection details are copied so that changes
    // trigger the processThread to be restarted.
    private boolean running;
    private VdsCvmConnector cvmConnector;
    private VdsNotifyProcess cvmNotifier;

    /**
     * Also false when the settings mark this node as a worker (see updateSettings), even if the
     * server connection is enabled.
     */
    private boolean connectToServer;
    private VdsSettings.CvmConnectionConfig cvmConnectionConfig;
    private int basestationRandomId;
    private String basestationUuid;
    private VdsSettings.SiteConfig siteConfig;
    private HttpClient httpClient;
    private VdsSiteProxyManager proxyManager;
    /**
     * Starting at 0 makes isClockSyncRequired return true on the first check.
     */
    private long lastTimeClockSynchronised = 0;
    private String webserverExternalUri;

    /**
     * Kept so that shutdown() can unsubscribe the exact lambda it registered.
     */
    private PssServerListener.ConfigChangeListener listener;

    /**
     *  This class is shared by the VdsCvmConnector and the VdsNotifyProcess classes, it is used to store the list of files that
     * still need to be exported. CVM metadata is not persisted so this state will only exist while the system is running and
     * synchronised with the CVM.
     */
    private CvmMetadataExportStateTracker cvmMetadataExportState = new CvmMetadataExportStateTracker();

    /**
     * Single wrapper handed to the connector, the notifier and the event handler; stop() and
     * shutdownHttpClient detach the inner client by passing null.
     */
    private final VdsWebClientWrapper webClient = new VdsWebClientWrapper();

    /**
     * Call when the Logic class has finished init - this allows us to subscribe for changes to configuration (eg when the user
     * enables remote management via the frontend).
     */
    public void logicInitComplete(Logic logic) {
        // Order matters: the listener and clientState must exist before the warning generator
        // subscribes, and the settings must be copied before startIfRequired reads
        // connectToServer.
        this.logic = logic;
        this.replicationLogic = logic.replicationLogic();

        // The listener is stored in the field in the same expression that registers it, so
        // shutdown() can remove it.
        logic.addServerListener(listener = changes -> {
            if ((changes.vdsSiteSettingsUpdated) || (changes.vdsServerSettingsUpdated)) {
                reloadConfiguration();
            }

            if (changes.fipsOutboundConfigChanged) {
                fipsOutboundProxyConfigChange();
            }
        });

        clientState = new VdsClientAlertStatusMonitor(logic.getInitSettings(), state);

        VdsSettings settings = logic.getSettings().vdsSettings();
        updateSettings(settings, Basestation.LOCAL);

        startIfRequired();
        addSystemWarningGenerator();
        addPlatformStatusWriter();

        // The proxy manager is created after the threads start; connectionLost checks it for null,
        // because a connector callback can arrive before this line runs.
        proxyManager = new VdsSiteProxyManager(this);
    }

    public HttpClient getLocalProxyHttpClient() {
        return httpClient;
    }

    public Logic getLogic() {
        return logic;
    }

    public VdsStatusMonitor getStatusMonitor() {
        return state;
    }

    private void addSystemWarningGenerator() {
        // Keeps at most one warning: the first failure adds it, later failures are ignored while
        // it exists, and the first success clears it. The method is synchronized so that two
        // notifications cannot both add a warning.
        addAlertListener(new VdsClientAlertStatusListener() {
            VdsClientFailWarning warning;
            @Override
            public synchronized void vdsConnectionAlertState(boolean connectionOkay, Date lastConnectedTime) {
                if (!connectionOkay) {
                    if (warning == null) {
                        LOG.info("Adding site connection system warning");
                        warning = new VdsClientFailWarning();
                        logic.addWarning(warning);
                    }
                } else {
                    if (warning != null) {
                        LOG.info("Clearing site connection system warning");
                        logic.clearWarning(warning);
                        warning = null;
                    }
                }
            }
        });
    }

    /**
     * Write the connection status to the platform status file.
     */
    private void addPlatformStatusWriter() {
        // If the platform gives no status file, no status writer is registered at all.
        final File statusFile = OsUtil.getPlatformStatusFile("vds-client", 0x34);
        if (statusFile != null) {
            addVdsListener(new VdsListener() {
                @Override
                public void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning) {
                    // The file is reopened and rewritten on every status change, so it always
                    // holds only the latest status.
                    try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(statusFile)) {
                        w.println("Site: status " + status);
                        if (failWarning != null) {
                            UiBundle.Accessor a = logic.getServerBundle();
                            w.print("      error ");
                            w.print(a.formatString(failWarning.getTitle()));
                            UiBundle.MessageFormatArgs desc = failWarning.getDescription();
                            if (desc != null) {
                                w.print(": ");
                                w.print(a.formatString(desc));
                            }
                            w.println();
                        }
                        // The server URI is only written while the site is not disabled.
                        if (status != VdsStatus.SITE_DISABLED) {
                            w.println("      server " + cvmConnectionConfig.getUri());
                        }
                    } catch (Throwable e) {
                        LOG.error(e, "Error writing status to %s", statusFile);
                    }
                }

                @Override
                public void vdsShutdown() {
                    // The file is removed when the client shuts down, so a stale status does not
                    // remain.
                    statusFile.delete();
                }
            });
        }
    }

    /**
     * Order: set the flag first so that nothing restarts, stop the proxy manager, unsubscribe from
     * configuration changes, join the threads, then shut down the status monitor that their
     * listeners use.
     */
    public void shutdown() {
        shutdown = true;
        if (proxyManager != null) {
            proxyManager.shutdown();
        }
        if (listener != null) {
            logic.removeServerListener(listener);
        }
        stop();
        state.shutdown();
    }

    public void addAlertListener(VdsClientAlertStatusListener listener) {
        clientState.addListener(listener);
    }

    public void removeAlertListener(VdsClientAlertStatusListener listener) {
        clientState.removeListener(listener);
    }

    public void addVdsListener(VdsListener listener) {
        state.addListener(listener);
    }

    public void removeVdsListener(VdsListener listener) {
        state.removeListener(listener);
    }

    /**
     * When the connection was and still is disabled, the other fields are ignored, so edits to a
     * disabled configuration cause no restart.
     */
    private boolean haveServerSettingsChanged(VdsSettings newSettings) {
        if (connectToServer != newSettings.vdsConnectToServer()) {
            return true;
        }
        if (!connectToServer) {
            return false;
        }
        return (!ObjectUtil.areEqual(newSettings.cvmConnectionConfig(), cvmConnectionConfig)) ||
               (!ObjectUtil.areEqual(newSettings.getVdsSiteConfig(), siteConfig)) ||
               (!ObjectUtil.areEqual(newSettings.webserverExternalUri(), webserverExternalUri));
    }

    /**
     * Copies the new settings only when they differ; in every case it starts the threads if they
     * are not running. For example, unchanged settings with the threads running do nothing.
     */
    public void connectionSettingsChanged(VdsSettings newSettings, Basestation basestation) {
        if (haveServerSettingsChanged(newSettings)) {
            LOG.info("New VDS site connect settings - stopping");
            stop();
            updateSettings(newSettings, basestation);
        }
        if (!running) {
            startIfRequired();
        }
    }

    /**
     * Stops and starts the threads unconditionally; the FIPS proxy choice is made when the HTTP
     * client is built.
     */
    private void fipsOutboundProxyConfigChange() {
        LOG.info("Restarting VdsClient due to change in FIPS proxy configuration for outbound traffic; FIPS %s",
                logic.getSettings().isFipsEnabledAndLicenced() ? "Enabled and Licensed" : "Disabled");
        stop();
        startIfRequired();
    }

    private void reloadConfiguration() {
        VdsSettings vdsSettings = logic.getSettings().vdsSettings();
        connectionSettingsChanged(vdsSettings, Basestation.LOCAL);
    }

    private void updateSettings(VdsSettings newSettings, Basestation basestation) {
        webserverExternalUri = newSettings.webserverExternalUri();
        connectToServer = newSettings.vdsConnectToServer() && !newSettings.isWorker();
        cvmConnectionConfig = newSettings.cvmConnectionConfig();
        basestationRandomId = basestation.getRandomId();
        basestationUuid = basestation.getUuid();
        siteConfig = newSettings.getVdsSiteConfig();
    }

    /**
     * The running flag is cleared and the web client detached before the notifier is stopped, so
     * the notifier stops sending requests to the server while both threads are being joined.
     */
    private void stop() {
        running = false;
        if (cvmConnector != null) {
            cvmConnector.stop();
        }

        webClient.updateVdsWebClient(null);        //stops the notifier thread from attempting to contact the server
        if (cvmNotifier != null) {
            cvmNotifier.stop();
        }

        try {
            if (cvmConnector != null) {
                cvmConnector.join();
            }
            // If a join is interrupted, the catch skips these assignments, so the remaining fields
            // keep their thread references.
            cvmConnector = null;
            if (cvmNotifier != null) {
                cvmNotifier.join();
            }
            cvmNotifier = null;
        } catch (InterruptedException x) {
            LOG.error(x, "The thread was interrupted (%s)", siteConfig.identifier);
        }
    }

    /**
     * VDS client only runs in server mode if it has been configured to connect to a remote server.
     */
    private void startIfRequired() {
        if (shutdown) {
            return;
        }

        if (!connectToServer) {
            // With no server configured, the status shows not configured and no threads or HTTP
            // client are created.
            state.updateStatus(VdsStatus.SITE_NOT_CONFIGURED);
            return;
        }

        cvmConnector = new VdsCvmConnector(webClient, state, new VdsClientConnectorListener());
        // The notifier gets the connector, the same web client wrapper, the same status monitor
        // and the same export tracker, so both threads work on shared state.
        cvmNotifier = new VdsNotifyProcess(webClient, cvmConnector, replicationLogic.getReplicationState(), cvmMetadataExportState, state, new VdsClientVdsNotifyProcessListener());

        cvmConnector.start();
        cvmNotifier.start();
        // Set only after both threads have started; connectionSettingsChanged uses it to decide
        // whether to start them again.
        running = true;
    }

    /**
     * Builds the Jetty client on the first call and reuses it until shutdownHttpClient clears the
     * field; each call wraps the shared client in a new SimpleVdsHttpClient.
     */
    private SimpleVdsHttpClient getOrStartVdsHttpClient() throws Exception {
        if (httpClient == null) {
            boolean serverUseSsl = cvmConnectionConfig.useSsl;
            // The FIPS outbound proxy is used only when FIPS is enabled and licensed and the
            // server uses SSL; in that case the connector gets no SSL context factory of its own.
            boolean trafficShouldUseFIPSForOutboundRequests = logic.getSettings().isFipsEnabledAndLicenced() && serverUseSsl;
            LOG.info("Creating a web client: SSL = %s, FIPS outbound proxy = %s", serverUseSsl ? "ON" : "OFF", trafficShouldUseFIPSForOutboundRequests ? "ENABLED" : "DISABLED");


            ClientConnector clientConnector = new ClientConnector();

            clientConnector.setSelectors(logic.getInitSettings().getVdsClientMaxSelectors());
            if (serverUseSsl && !trafficShouldUseFIPSForOutboundRequests) {
                clientConnector.setSslContextFactory(HttpUtil.createClientSslContextFactory());
            }

            HttpClientTransportOverHTTP transport = new HttpClientTransportOverHTTP(clientConnector);
            // This local variable shadows the field, which is assigned only after start()
            // succeeds; if anything before that throws, the field stays null and the next call
            // tries again.
            HttpClient httpClient = new HttpClient(transport);

            if (trafficShouldUseFIPSForOutboundRequests) {
                // The proxy has to be in place before start(), which is why this may block waiting
                // for the FIPS proxy.
                setHttpClientProxyOnceFIPSProxyIsReady(httpClient);
            }

            httpClient.setExecutor(createThreadPool());

            httpClient.setMaxConnectionsPerDestination(logic.getInitSettings().getVdsClientMaxConnections());
            httpClient.setIdleTimeout(SOCKET_IDLE_TIMEOUT_MS);
            httpClient.start();
            // Clearing the content decoder factories stops the client from asking for or decoding
            // compressed responses.
            httpClient.getContentDecoderFactories().clear();            // Not compressing Logon
            this.httpClient = httpClient;
        }
        return new SimpleVdsHttpClient(this.httpClient);
    }

    /**
     * Needs to wait until the FIPS proxy is ready - we can't add a transport to the HttpClient once it is up and
     * running.  The call waits for a maximum of STARTUP_WAIT_TIMEOUT until FIPS proxy is up before returning.
     *
     * @param httpClient the HttpClient instance to which the proxy will be applied.
     * @throws InterruptedException see Thread.sleep(long)
     */
    private void setHttpClientProxyOnceFIPSProxyIsReady(final HttpClient httpClient) throws InterruptedException {
        // After a timeout the method still goes on and adds the proxy, as the warning logged in
        // the wait method states.
        waitForFipsProxyStartOrTimeout(FIPSProxyLogic.STARTUP_WAIT_TIMEOUT);

        final ProxyConfiguration.Proxy outboundProxy = logic.fipsProxyLogic().getHttpProxyForOutboundHttpRequests();
        httpClient.getProxyConfiguration().addProxy(outboundProxy);
    }

    /**
     * Waits for the fips-proxy instance to fully start up, if fips-proxy was requested as part of application startup.
     * This will check for a maximum of timeoutWaitPeriod before logging a warning and returning.
     *
     * @param timeoutWaitPeriod the maximum time this will wait for the fips proxy to start
     * @throws InterruptedException see Thread.sleep(long)
     */
    private void waitForFipsProxyStartOrTimeout(final Duration timeoutWaitPeriod) throws InterruptedException {
        final StopWatch stopwatch = StopWatch.createStarted();
        boolean  timedOut = false;
        // Polls every 250 ms and ends when FIPS is off, the proxy is active, or the timeout has
        // passed. timedOut is only evaluated when the first two conditions hold, so it stays false
        // if the loop ends for another reason. A 5 second timeout allows about 20 polls.
        while (logic.getSettings().isFipsEnabledAndLicenced() && !logic.fipsProxyLogic().isActive() && !(timedOut = stopwatch.getMs() > timeoutWaitPeriod.toMillis())) {
            Thread.sleep(250);
        }
        stopwatch.stop();

        if (timedOut) {
            LOG.warn("Timed out waiting %sms on FIPS proxy startup; will fail to create httpclient on first try", stopwatch.getMs());
        }
    }

    /**
     * Returns a new thread pool for jetty.
     */
    private Executor createThreadPool() {
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMaxThreads(logic.getInitSettings().getVdsClientMaxThreads());
        threadPool.setName("VdsWebClient");

        return threadPool;
    }

    /**
     * Tell the VDS connector logic thread to force a resync, if that thread exists.
     */
    public void forceVaultResync(boolean immediate) {
        // Tests the field through a local copy; when no connector thread exists, the request is
        // ignored.
        VdsCvmConnector client = cvmConnector;
        if (client != null) {
            cvmConnector.forceResync(immediate);
        }
    }

    /**
     * Send the upload manifest of an export job to the server.
     */
    public VdsResponse sendUploadManifest(ExportJob exportJob, String[] relPaths, long expectedTotalSize) throws InterruptedException {
        // getInterruptable blocks until the server answers and throws InterruptedException if the
        // waiting thread is interrupted.
        return webClient.sendUploadManifest(exportJob, relPaths, expectedTotalSize).getInterruptable();
    }

    /**
     * Upload data from an inputstream to the VAULT envelope
     * @throws InterruptedException
     */
    public VdsResponse uploadExportFile(ExportJob exportJob, String relativePath, long startPosition, long bufferLength, Digest digestSoFar, InputStream tarBufferContent, Progress dataReadProgress) throws InterruptedException {
        return webClient.uploadExportFile(exportJob, relativePath, startPosition, bufferLength, digestSoFar, tarBufferContent, dataReadProgress).getInterruptable();
    }

    public VdsResponse changeUserPassword(String username, String passwordHash, boolean tempPassword, AuditSession auditSession) {
        return webClient.changeUserPassword(username, passwordHash, tempPassword, auditSession);
    }

    public VdsResponse fetchImage(DeviceImage.DeviceImageType imgType, String imgId, ImageType subimgType, String subimgTag, long offset, OutputStream result) {
        return webClient.fetchImage(imgType, imgId, subimgType, subimgTag, offset, result);
    }

    public VdsResponse sendEstateState(EstateStateMetadata esMetadata) throws InterruptedException {
        return webClient.sendEstateState(esMetadata).getInterruptable();
    }

    public VdsResponse sendCsr(VdsSiteCsrAdto csr) throws InterruptedException {
        return webClient.sendCsr(csr);
    }

    /**
     * Log on to the server with the site credentials and fetch the site secret.
     */
    public static byte[] fetchSiteSecret(VdsSettings vds, Basestation basestation) throws Exception {
        // Static and independent of the running connection: it uses the shared HttpUtil client and
        // a one-off web client, which the finally block always closes.
        VdsSettings.CvmConnectionConfig connectionConfig = vds.cvmConnectionConfig();
        URI uri = connectionConfig.getUri();
        LOG.info("Fetching VDS site secret from %s", uri);
        VdsWebClient webClient = new VdsWebClient(uri, new SimpleVdsHttpClient(HttpUtil.getHttpClient()), 2 * MEBIBYTE);
        try {
            VdsResponse response = webClient.logon(
                    basestation.getRandomId(), basestation.getUuid(),
                    vds.getVdsSiteConfig().identifier, vds.getVdsSiteConfig().password, null, null, false
            );
            if (!response.isOk()) {
                throw new IOException("VDS logon failure: " + response);
            }

            VdsLoginHandler.VdsLoginResponse loginResponse = response.getPayload(VdsLoginHandler.VdsLoginResponse.class);
            // Rejects servers whose highest transport version is below this build's; an equal or
            // higher version passes.
            if (loginResponse.getHighestTransportVersion() < Transport.VERSION) {
                throw new IOException("VDS server incompatible: " + loginResponse.getHighestTransportVersion() + " < " + Transport.VERSION);
            }

            response = webClient.getSiteSecret().get();
            if (!response.isOk()) {
                throw new IOException("VDS get site secret failed: " + response);
            }
            VdsLoginHandler.VdsSiteSecretResponse siteSecretResponse = response.getPayload(VdsLoginHandler.VdsSiteSecretResponse.class);
            LOG.info("Fetched VDS site secret from %s", uri);
            // Logout is only reached on success; on any failure the exception skips it and only
            // close() runs.
            webClient.logout();
            return siteSecretResponse.bytes;
        } finally {
            webClient.close();
        }
    }

    /**
     * Object that allows the VDSCvmConnector to communicate with various parts of the VDSClient such as the web client used
     * for communicating with the CVM server, the configuration settings and the logic required to download and process VDS
     * messages.
     */
    public class VdsClientConnectorListener implements VdsCvmConnectorListener {
        /**
         * Callbacks that the connector thread uses to reach this client's settings, HTTP client
         * and logic while it connects, syncs and reconnects.
         */
        @Override
        public boolean isShuttingDown() {
            return logic.isShuttingDown();
        }

        @Override
        public VdsWebClient createWebClient() throws Exception {
            // May block on the first call while the FIPS proxy starts, because that is when the
            // HTTP client is created.
            SimpleVdsHttpClient httpClient = getOrStartVdsHttpClient();
            URI uri = cvmConnectionConfig.getUri();
            LOG.info("Running VDSClientProcess on %s", uri);

            return new VdsWebClient(uri, httpClient, logic.getInitSettings().getVdsClientMaxResponseLength());
        }

        @Override
        public VdsResponse logon(VdsWebClientWrapper webClient) {
            // Logs on with the copied basestation identity and site credentials and sends the
            // current configuration metadata, so the server sees the settings as they were when
            // the threads started.
            return webClient.logon(
                    basestationRandomId,
                    basestationUuid,
                    siteConfig.identifier,
                    siteConfig.password,
                    webserverExternalUri,
                    replicationLogic.getCurrentConfigurationMetadata(),
                    logic.getSettings().isCentralManager()
            );
        }

        @Override
        public void loggedIn(boolean rapidResponseMode, int allowedAssignment) {
            // Applies the login result: rapid response mode goes to the proxy manager, and the
            // allowed assignment mask goes to the licence manager.
            proxyManager.setRapidResponseMode(rapidResponseMode);
            if (rapidResponseMode) {
                LOG.info("Site rapid response mode enabled");
            }
            LOG.info("Setting CVM allowed device assignment %s", allowedAssignment);
            logic.deviceLogic().getLicenceManager().setCvmAllowedAssignmentMask(allowedAssignment);
        }

        @Override
        public void synched() {
        }

        @Override
        public ArrayList<VdsSyncHandler.VdsExportSyncJobStatus> getExportJobsForCvmSync() {
            // Turns each export job due for vault sync into a status entry holding the site
            // signature, the external vault signature and the web stream status; no jobs gives an
            // empty list.
            ArrayList<VdsSyncHandler.VdsExportSyncJobStatus> exportJobStatus = new ArrayList<>();
            for (ExportJob job : logic.exportLogic().getExportJobsForVaultSync()) {
                VdsSyncHandler.VdsExportSyncJobStatus status = new VdsSyncHandler.VdsExportSyncJobStatus();
                status.siteSignature = job.getSignature();
                status.vaultSignature = job.getExternalIdentifier();
                status.status = job.getWebStreamStatus();

                exportJobStatus.add(status);
            }
            return exportJobStatus;
        }

        @Override
        public VdsClientEventListener getClientEventHandler() {
            // Builds a new handler on every call, sharing the proxy manager, web client wrapper
            // and export tracker.
            return new VdsClientEventListenerImpl(logic, proxyManager, webClient, cvmMetadataExportState);
        }

        @Override
        public void connectionLost() {
            // On a lost connection, estate replication is stopped and pending proxied requests are
            // aborted.
            logic.vdsLogic().stopEstateReplication();
            if (proxyManager != null) {
                proxyManager.abortAllRequests();
            }
        }

        @Override
        public void stopped() {
            // When the connector thread finishes, the HTTP client is torn down so that the next
            // start builds a new one with the current settings.
            shutdownHttpClient();
        }

        @Override
        public boolean isClockSyncRequired() {
            // Returns true once the configured interval has elapsed since the last sync, i.e. at
            // least clockSyncFrequencyMins*60000 ms ago. With 60 minutes and a sync 10 minutes ago,
            // 3,600,000 ms ahead of last sync is still in the future, giving false.
            return lastTimeClockSynchronised + logic.getInitSettings().getClockSyncFrequencyMins() * 60 *1000 <= System.currentTimeMillis();
        }

        @Override
        public void handleClockSync(ClockSync clock) {
            // The time is recorded before the clock is changed, so a failed change still postpones
            // the next sync by a full interval.
            lastTimeClockSynchronised = System.currentTimeMillis();
            try {
                ClockUtil.changeTimeByOffset(clock.getOffset());
                // The restart happens after the offset has been applied. With a 5 minute threshold
                // (300,000 ms), an offset of -400,000 ms has absolute value 400,000, which exceeds
                // it and restarts the service.
                if (Math.abs(clock.getOffset()) > logic.getInitSettings().getClockSiteRestartThreshholdMins() *60 *1000) {
                    LOG.warn("Service restarting, clock drifted too far.");
                    logic.restart();
                }
            } catch (Exception e ) {
                LOG.error(e, "Failed to set the new time.");
            }
        }
    }

    /**
     * Detach the web client and stop the HTTP client used to talk to the server.
     */
    private void shutdownHttpClient() {
        // Detaching first stops users of the wrapper from reaching a client that is being stopped;
        // the finally block clears the field even if stop() throws, so getOrStartVdsHttpClient
        // will build a new client.
        webClient.updateVdsWebClient(null);
        try {
            if (httpClient != null) {
                httpClient.stop();
            }
        } catch (Exception e) {
            LOG.warn("HttpClient did not shutdown cleanly.");
        } finally {
            httpClient = null;
        }
    }

    private class VdsClientVdsNotifyProcessListener implements VdsNotifyProcessListener {
        @Override
        public void replicationWillHappenSoon() {
            // Passes a supplier rather than the context itself, so logic.getContext() is only read
            // if and when the callee calls it.
            ReplicatableVersionNumber.replicationWillHappenSoon(() -> logic.getContext());
        }
    }

    /**
     * Notify the vault that exports have progressed to a new threshold.
     */
    public VdsWebClient.FutureVdsResponse exportJobProgress(ExportJob exportJob, int percent) {
        // Returns the future without waiting, so the caller decides whether to block on it.
        return webClient.exportJobProgress(exportJob, percent);
    }

    /**
     * Tell the vault that the export job has been uploaded.
     */
    public VdsResponse uploadExportJobComplete(ExportJob exportJob) throws InterruptedException {
        return webClient.uploadExportJobComplete(exportJob).getInterruptable();
    }

    public VdsResponse exportJobFailed(ExportJob exportJob, ExportFailReason failureCode, String errorMessage) {
        LOG.error("PssListener exportJobFailed - %s, %s:%s", exportJob.getSignature(), failureCode, errorMessage);
        // Logs the failure, then blocks with get() until the server answers; unlike the
        // getInterruptable calls, this does not throw InterruptedException.
        return webClient.exportJobFailed(exportJob, failureCode, errorMessage).get();
    }

    public VdsWebClient.FutureVdsResponse exportJobRetried(ExportJob exportJob) {
        return webClient.exportJobRetried(exportJob);
    }

    public VdsWebClient.FutureVdsResponse sendHttpProxyResponseData(Request.Content contentProvider) {
        return webClient.sendHttpProxyResponseData(contentProvider);
    }

    /**
     * Waits until both the replication service and the vdsclient have synchronised the VAMS with the Vault service.
     */
    public void waitForVaultConnection() throws InterruptedException {
        // Blocks until the wrapper reports the vault connection as connected and synced.
        webClient.awaitVaultConnectedSynched();
    }

    public VdsStatusMonitor getVdsStatusMonitor() {
        return state;
    }
}
