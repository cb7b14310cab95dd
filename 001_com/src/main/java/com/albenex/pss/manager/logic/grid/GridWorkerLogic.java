/*
 * Connects this server to a grid core as a worker over a websocket and, once a core accepts it,
 * builds the helpers that carry work and status between worker and core. The constructor starts a
 * Jetty WebSocketClient and blocks in connectToGridCore, which submits one connect task per
 * configured address to the executor and waits on connectMutex until a socket is accepted or no
 * attempt is left pending. The first successful accept wins: it sets clientSocket, acceptMsg and
 * config, closes every other pending socket and creates the helpers bound to that socket. Closing
 * the active socket, a reconfiguration or a conversion to core restarts the server through
 * logic.restart(). Until acceptance config is null, and the accessors that read it fall back to
 * zero, false, local settings or null.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.filestore.FileLockHolder;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.grid.dto.CheckCoreGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreVerifyMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.SimpleGridReqMsg;
import com.albenex.pss.manager.logic.grid.dto.VideoAddedMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.logic.grid.dto.WorkerReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStartUpErrorMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.GridWorkerHardwareAccelerationConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.mediaserver.ReadableMediaResourceStore;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.mina.util.ConcurrentHashSet;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class GridWorkerLogic {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final GridLogic gridLogic;
    private final ScheduledExecutorService executor;
    private final InitSettings initSettings;
    /**
     * The accepted socket. It is null until accepted() adopts a socket under connectMutex, and the
     * constructor's wait loop tests it.
     */
    private GridWorkerWebSocket clientSocket;
    /**
     * These helpers are all created together in accepted() and bound to clientSocket, so each
     * getter returns null before the worker is accepted.
     */
    private WorkerMediaResourceStore workerMediaResourceStore;
    private WorkerDownloadRequestRegistry workerDownloadRequestRegistry;
    private WorkerExportRunnerManager workerExportRunnerManager;
    private WorkerFileLocker workerFileLocker;
    private WorkerImportRunnerManager workerImportRunnerManager;
    private WorkerMediaCookieSetupManager workerMediaCookieSetupManager;
    private WorkerExportJobUpdater workerExportJobUpdater;
    private GridWorkerKeyEncryptor keyEncryptor;
    private WorkerClipExportTrackingStatusUpdater workerClipExportTrackingStatusUpdater;

    /**
     * Config may be null, in which case a worker has not been set up yet
     */
    private WorkerBehaviourConfig config;
    /**
     * Started in the constructor and stopped in shutdown(). Every connection attempt goes through
     * this one client.
     */
    private final WebSocketClient webClient;

    /**
     * The core's accept message. Getters that read it log an error and return null until it is
     * set.
     */
    private WorkerAcceptMsg acceptMsg;
    /**
     * Guards the check-and-set of clientSocket and is the monitor the constructor waits on for
     * connection results.
     */
    private final Object connectMutex = new Object();
    /**
     * Addresses whose attempt has not yet ended in acceptance, rejection or failure. Once it is
     * empty, the waiting constructor wakes and gives up if no socket was accepted.
     */
    private final ConcurrentHashSet<String> connectingAddresses = new ConcurrentHashSet<>();
    /**
     * Sockets opened but not yet chosen. When one socket is accepted, every other socket here is
     * closed.
     */
    private final ConcurrentHashSet<GridWorkerWebSocket> connectingSockets = new ConcurrentHashSet<>();

    /**
     * Each address is attempted at most once per instance, so redirects that point back to an
     * address already tried stop there. This is a plain HashSet, so it is guarded by synchronizing
     * on itself.
     */
    private final HashSet<String> triedConnectAddresses = new HashSet<>();

    /**
     * Blocks until a core accepts this worker. If no core does, it shuts down and throws. If the
     * configured address list is blank, it returns with no connection.
     */
    public GridWorkerLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor) throws Exception {
        this.logic = logic;
        this.gridLogic = gridLogic;
        this.executor = executor;
        this.initSettings = logic.getInitSettings();
        webClient = new WebSocketClient();
        // Raises the client's binary message size limit to 16_000_000 bytes before start().
        webClient.setMaxBinaryMessageSize(16_000_000);
        webClient.start();
        connectToGridCore();
    }

    /**
     * Sends WORKER_GOING only on an accepted socket without an error. Each step catches or
     * null-checks on its own, so a failure in one step does not skip the rest. The runner managers
     * are null if the worker was never accepted.
     */
    public void shutdown() {
        if (clientSocket != null && !clientSocket.hasError()) {
            try {
                clientSocket.sendJson(GridMessageType.WORKER_GOING, null);
            } catch (Throwable t) {
                LOG.error(t, "Failed to send close message to core");
            }
        }
        try {
            if (webClient != null) {
                webClient.stop();
            }
        } catch (Exception e) {
            LOG.error(e, "Failed to shut down worker web client");
        }
        if (workerExportRunnerManager != null) {
            workerExportRunnerManager.shutdown();
        }
        if (workerImportRunnerManager != null) {
            workerImportRunnerManager.shutdown();
        }
    }

    /**
     * Both runner counts are 0 until a behaviour config arrives.
     */
    int getExportRunnerCount() {
        return config == null ? 0 : config.exportRunners;
    }

    int getCcUploadRunnerCount() {
        return config == null ? 0 : config.ccUploadRunners;
    }

    /**
     * PROBE reads importProbeRunners and every other category is handled as PIPE. Both give 0
     * unless isImporter is set, e.g. isImporter false with importPipeRunners 4 gives 0.
     */
    int getImportRunnerCount(ImportTaskCategory category) {
        if (category == ImportTaskCategory.PROBE) {
            return config == null ? 0 : config.isImporter ? config.importProbeRunners : 0;
        } else { //category == ImportTaskCategory.PIPE
            return config == null ? 0 : config.isImporter ? config.importPipeRunners : 0;
        }
    }

    private void connectToGridCore() throws Exception {
        try {
            // Switches ReplicatableVersionNumber to worker mode before any socket can reach
            // accepted(), where the allocation base from the core is applied.
            ReplicatableVersionNumber.setWorkerMode();
            String[] connectAddresses = initSettings.getGridWorkerConnectAddress().split(",");
            ArrayList<String> addressesToTry = new ArrayList<>();
            for (String connectAddress : connectAddresses) {
                String address = connectAddress.trim();
                if (!StringUtil.isEmpty(address)) {
                    addressesToTry.add(address);
                }
            }
            // With no addresses, returns normally, so the constructor finishes with clientSocket
            // still null.
            if (addressesToTry.isEmpty()) {
                return;
            }

            // Seeds the pending set with every address before any task runs. Otherwise the first
            // task to fail could empty the set and wake the waiter while the others were still
            // unsubmitted.
            connectingAddresses.clear();
            connectingAddresses.addAll(addressesToTry);

            // Tasks are submitted while holding connectMutex. accepted() needs the same monitor,
            // so no socket can be adopted until submission has finished.
            synchronized (connectMutex) {
                for (String wsAddress : addressesToTry) {
                    executor.execute(() -> connect(wsAddress, initSettings.getGridWebsocketPassword()));
                }
            }

            synchronized (connectMutex) {
                // Re-checks both conditions after every wakeup, so a notifyAll for one failed
                // address does not end the wait while others are still pending.
                while (clientSocket == null && !connectingAddresses.isEmpty()) {
                    connectMutex.wait();
                }
            }

            // Every attempt ended without an accepted socket.
            if (clientSocket == null) {
                throw new IOException("Failed to connect to core");
            }
        } catch (Exception e) {
            LOG.error(e, "Error connecting grid worker web socket - restarting server");
            shutdown();
            throw e;
        }
    }

    /**
     * Runs on the executor for configured addresses, and directly on the callback thread when a
     * core redirects. The tried check happens before anything else, so repeated addresses return
     * at once.
     */
    private void connect(String wsAddress, String gridPassword) {
        synchronized (triedConnectAddresses) {
            if (triedConnectAddresses.contains(wsAddress)) {
                return;
            }
            triedConnectAddresses.add(wsAddress);
        }
        // Adding the address again has no effect for configured addresses, but it registers a
        // redirect target, so the waiter stays blocked until that target also resolves.
        connectingAddresses.add(wsAddress);
        try {
            GridWorkerWebSocket socket = new GridWorkerWebSocket(logic, gridLogic, this, wsAddress, this::accepted, this::socketClosed);
            connectingSockets.add(socket);
            URI uri = new URI(wsAddress).resolve("/grid/comms");
            LOG.info("Attempting connection to grid core %s", uri);
            ClientUpgradeRequest request = GridLogic.makeWebsocketUpgradeRequest(gridPassword);
            // The result of connect is not awaited here. The outcome arrives later through the
            // accepted and socketClosed callbacks given to the socket.
            webClient.connect(socket, uri, request);
        } catch (Throwable t) {
            LOG.error(t, "Exception connecting to %s", wsAddress);
            // A failure before the connection is underway, such as a malformed URI, still clears
            // the address so the waiter can finish.
            removeConnectingTaskAndCheckIfComplete(wsAddress);
        }
    }

    /**
     * Callback with the core's reply. Success adopts the socket if none is active yet, rejection
     * may follow a redirect, and a missing reply closes the socket.
     */
    private void accepted(GridWorkerWebSocket socket, WorkerAcceptMsg acceptMsg) {
        try {
            if (acceptMsg != null) {
                LOG.info("Worker received accept message: %s", acceptMsg);
                if (acceptMsg.success) {
                    // Holding the monitor makes the null check and the assignment atomic when two
                    // cores accept at nearly the same time.
                    synchronized (connectMutex) {
                        if (clientSocket == null) {
                            // We accepted this connection, lets merge all the pending connection sockets into one clearly
                            // active one.
                            connectingSockets.remove(socket);
                            // The set is concurrent, so cleanupSocket removing entries during this
                            // forEach does not break the iteration.
                            connectingSockets.forEach(this::cleanupSocket);

                            ReplicatableVersionNumber.setAllocationBaseFromCore(acceptMsg.rvnAllocateNumberBase);

                            clientSocket = socket;
                            this.acceptMsg = acceptMsg;
                            gridLogic.setGridAuthHeader(acceptMsg.config.authHeader);
                            // config is set before the helpers are built because
                            // getExportRunnerCount and getImportRunnerCount read it.
                            config = acceptMsg.behaviour;
                            // A non-active behaviour marks the socket inactive, and isStandby()
                            // then reports true.
                            if (!config.active) {
                                socket.setInactive();
                            }
                            updateCoreConnectWsAddresses(acceptMsg.coreConnectAddresses);
                            logic.getInitSettings().clearLegacyGridSettings();
                            // Persists the worker id when none is stored or it differs, e.g.
                            // stored null with config.workerId 7 writes "grid.worker.id"="7", so
                            // the next hello carries it.
                            if (initSettings.getGridWorkerId() == null || initSettings.getGridWorkerId().longValue() != config.workerId) {
                                initSettings.updateSettings(Map.of("grid.worker.id", String.valueOf(config.workerId)));
                            }
                            workerMediaResourceStore = new WorkerMediaResourceStore(clientSocket);
                            workerDownloadRequestRegistry = new WorkerDownloadRequestRegistry(logic, clientSocket);
                            workerExportRunnerManager = new WorkerExportRunnerManager(logic, clientSocket, getExportRunnerCount(), getCcUploadRunnerCount());
                            workerFileLocker = new WorkerFileLocker(clientSocket);
                            workerImportRunnerManager = new WorkerImportRunnerManager(logic, clientSocket, getImportRunnerCount(ImportTaskCategory.PROBE), getImportRunnerCount(ImportTaskCategory.PIPE));
                            workerMediaCookieSetupManager = new WorkerMediaCookieSetupManager(clientSocket);
                            keyEncryptor = new GridWorkerKeyEncryptor(clientSocket, gridLogic::isCoreUsingEncryptedFileStorageKeys);
                            workerExportJobUpdater = new WorkerExportJobUpdater(clientSocket);
                            workerClipExportTrackingStatusUpdater = new WorkerClipExportTrackingStatusUpdater(clientSocket);
                            // Removes this address before notifying, so the waiter wakes, sees
                            // clientSocket set and leaves its loop.
                            connectingAddresses.remove(socket.wsAddress);
                            connectionTasksCompleted();
                            updateNotificationServices();

                        } else {
                            // Another connection has already been accepted; drop this one.
                            LOG.error("Worker has been accepted by two active cores, .");
                            // An active socket already exists, so this extra one is closed and the
                            // active one is left untouched.
                            cleanupSocket(socket);
                        }
                    }

                } else {
                    LOG.info("Worker was not accepted by core at %s", socket.wsAddress);
                    // connect adds the redirect target to the pending set before cleanupSocket
                    // below removes this address, so the set does not pass through empty and wake
                    // the waiter early.
                    if (acceptMsg.activeWsAddress != null) {
                        LOG.info("Core at %s provided a redirect to active core at %s", socket.wsAddress, acceptMsg.activeWsAddress);
                        connect(acceptMsg.activeWsAddress, initSettings.getGridWebsocketPassword());
                    }
                    cleanupSocket(socket);
                }
            } else {
                // A null reply is handled like a rejection without a redirect.
                LOG.error("Connection to address did not return an accept message");
                cleanupSocket(socket);
            }
        } catch (IOException e) {
            LOG.error(e, "Error while handling worker accept message");
            cleanupSocket(socket);
        }
    }

    /**
     * Wakes the waiter only once no address remains pending.
     */
    private void removeConnectingTaskAndCheckIfComplete(String wsAddress) {
        connectingAddresses.remove(wsAddress);
        if (connectingAddresses.isEmpty()) {
            connectionTasksCompleted();
        }
    }

    /**
     * Used for rejected, surplus and closed sockets. It does not clear clientSocket.
     */
    private void cleanupSocket(GridWorkerWebSocket socket) {
        removeConnectingTaskAndCheckIfComplete(socket.wsAddress);
        connectingSockets.remove(socket);
        if (socket.session != null) {
            socket.session.close();
        }
    }

    /**
     * Called for every socket that closes. Only closing the adopted socket restarts the server;
     * closing a pending socket only cleans it up.
     */
    private void socketClosed(GridConnectToCoreSocket socket, boolean error, String message) {
        cleanupSocket((GridWorkerWebSocket) socket);
        synchronized (connectMutex) {
            if (socket == clientSocket) {
                if (error) {
                    LOG.warn("Grid worker socket has closed with an error and will restart: %s", message);
                } else {
                    LOG.warn("Grid worker socket has closed and will restart");
                }
                logic.restart();
            }
        }
    }

    /**
     * notifyAll requires owning the monitor, hence the synchronized block.
     */
    private void connectionTasksCompleted() {
        synchronized (connectMutex) {
            connectMutex.notifyAll();
        }
    }

    /**
     * Returns null with an error log before acceptance. Callers that dereference the result, such
     * as getCoreUrl and checkCoreGridWebUri, rely on the worker already being accepted.
     */
    public WorkerConfig getWorkerConfig() {
        if (acceptMsg != null) {
            return acceptMsg.config;
        } else {
            LOG.error("Worker config not available, node not yet accepted");
            return null;
        }
    }

    public WorkerLicenceState getWorkerInitialLicenceState() {
        if (acceptMsg != null) {
            return acceptMsg.licence;
        } else {
            LOG.error("Worker licence state not available, node not yet accepted");
            return null;
        }
    }

    public WorkerMediaResourceStore getWorkerMediaResourceStore() {
        return workerMediaResourceStore;
    }

    /**
     * Before acceptance, falls back to the server's own media resource store.
     */
    public ReadableMediaResourceStore getReadableMediaResourceStore() {
        if (workerMediaResourceStore != null) {
            return workerMediaResourceStore;
        } else {
            return logic.getMediaResourceStore();
        }
    }

    public WorkerDownloadRequestRegistry getWorkerDownloadRequestRegistry() {
        return workerDownloadRequestRegistry;
    }

    public WorkerExportRunnerManager getWorkerExportRunnerManager() {
        return workerExportRunnerManager;
    }

    public WorkerImportRunnerManager getWorkerImportRunnerManager() {
        return workerImportRunnerManager;
    }

    public WorkerMediaCookieSetupManager getWorkerMediaCookieSetupManager() {
        return workerMediaCookieSetupManager;
    }

    public GridWorkerKeyEncryptor getKeyEncryptor() {
        return keyEncryptor;
    }

    WorkerExportJobUpdater getWorkerExportJobUpdater() {
        return workerExportJobUpdater;
    }

    WorkerFileLocker getWorkerFileLocker() {

        return workerFileLocker;
    }

    WorkerClipExportTrackingStatusUpdater getWorkerClipExportTrackingStatusUpdater() {
        return workerClipExportTrackingStatusUpdater;
    }

    /**
     * The hello reports the legacy local worker settings as existingBehaviour next to version,
     * stored worker id (null on a first connect), guessed host and processor count.
     */
    WorkerHelloMsg getWorkerHelloMessage(String wsAddress) {
        WorkerHelloMsg hello = new WorkerHelloMsg();
        hello.version = Version.getVdsReportedVersion();
        hello.workerId = initSettings.getGridWorkerId();
        hello.hostname = VdsServerUtil.guessPublicHost(null);
        hello.coreCount = Runtime.getRuntime().availableProcessors();
        hello.coreWsAddress = wsAddress;
        WorkerBehaviourConfig existingBehaviour = new WorkerBehaviourConfig();
        existingBehaviour.workerName = initSettings.getLegacyGridWorkerMachineName();
        existingBehaviour.isMedia = initSettings.getLegacyGridWorkerIsMediaServer();
        existingBehaviour.mediaAddress = initSettings.getLegacyGridWorkerBaseMediaUri();
        existingBehaviour.isDownload = initSettings.getLegacyGridWorkerIsDownloadServer();
        existingBehaviour.baseDownloadAddress = initSettings.getLegacyGridWorkerBaseDownloadUri();
        existingBehaviour.exportRunners = initSettings.getLegacyExportRunnerCount();
        existingBehaviour.codecServers = initSettings.getCodecServerCount();
        existingBehaviour.workerGridWebUri = initSettings.getGridWebUri();
        hello.existingBehaviour = existingBehaviour;
        return hello;
    }

    private WorkerReadyMsg getReadyMessage() {
        ExportLogic exportLogic = logic.exportLogic();
        WorkerReadyMsg msg = new WorkerReadyMsg();
        msg.usingHwAccel = exportLogic.isUsingExportHardwareAccelerate();
        msg.errorHwAccel = exportLogic.getHardwareAccelerationError();
        return msg;
    }

    /**
     * Requires an accepted socket. WORKER_READY is sent first, then a WORKER_STATUS of true only
     * while the server is frozen.
     */
    public void workerStartupComplete() {
        clientSocket.sendJson(GridMessageType.WORKER_READY, getReadyMessage());
        if (logic.isServerFrozen()) {
            clientSocket.sendJson(GridMessageType.WORKER_STATUS, new WorkerStatusMsg(true));
        }
    }

    public void notifyNewVideoFile(VideoFile video) {
        VideoAddedMsg msg = new VideoAddedMsg();
        msg.videoId = video.getId();
        clientSocket.sendJson(GridMessageType.VIDEO_ADDED, msg);
    }

    public void notifyStartUpError(String errorMsg) {
        WorkerStartUpErrorMsg msg = new WorkerStartUpErrorMsg();
        msg.result = errorMsg;
        clientSocket.sendJson(GridMessageType.STARTUP_ERROR, msg);
    }

    public void updateExportJobOnCore(ExportJob job) {
        workerExportJobUpdater.updateExportJobOnCore(job);
    }

    public FileLockHolder obtainLockHolder(FileSpaceObject obj, FileStorageLogic.LockMode lockMode)
            throws FileStoreLockException {
        return workerFileLocker.obtainLockHolder(obj, lockMode);
    }

    /**
     * The check runs on the executor, so the socket thread is not blocked. The reply lists only
     * broken file spaces and echoes req.id so the core can match it to its request.
     */
    public void checkAllFileSpaces(SimpleGridReqMsg req) {
        LOG.info("checking file spaces in response to grid request");
        executor.execute(() -> {
            logic.fileStorageLogic().checkAllFileSpaces(false);
            CheckFileSpacesRespMsg resp = new CheckFileSpacesRespMsg();
            resp.id = req.id;
            resp.results = logic.fileStorageLogic().getBrokenFilespaces().stream().map(fs -> new FileSpaceAdto(
                    fs, logic.fileStorageLogic().getLastValidationResult(fs.getId()), null, false, null, false, null,
                    logic.getServerBundle()
            )).collect(Collectors.toList());
            LOG.info("finished checking file spaces in response to grid request");
            clientSocket.sendJson(GridMessageType.CHECK_FILE_SPACES_RESP, resp);
        });
    }

    /**
     * The HTTP call is asynchronous. The callback sends the response text back with req.id when
     * the request completes.
     */
    public void checkCoreGridWebUri(SimpleGridReqMsg req) {
        LOG.info("checking core grid web uri %s", getWorkerConfig().coreGridWebUri);
        HttpUtil.getContentAsString(
                getWorkerConfig().coreGridWebUri + "/api-upload/agent-async/verify-upload",
                256, 3, TimeUnit.SECONDS,
                response -> {
                    CheckCoreGridWebUriResp resp = new CheckCoreGridWebUriResp();
                    resp.id = req.id;
                    resp.result = response;
                    LOG.info("finished checking core grid web uri %s", getWorkerConfig().coreGridWebUri);
                    clientSocket.sendJson(GridMessageType.CHECK_CORE_GRID_WEB_URI_RESP, resp);
                });
    }

    /**
     * False before acceptance. It needs isExport and at least one export runner.
     */
    public boolean hasExportRunners() {
        return config != null && config.isExport && config.exportRunners > 0;
    }

    /**
     * True if either import runner count is above zero on an importer.
     */
    public boolean hasImportRunners() {
        return config != null && config.isImporter && (config.importPipeRunners > 0 || config.importProbeRunners > 0);
    }

    /**
     * Before acceptance, uses the local codec server setting.
     */
    public int getCodecServerCount() {
        return config == null ? initSettings.getCodecServerCount() : config.codecServers;
    }

    public GridLogic.HostHeaders calculateHostHeaders() {
        if (acceptMsg == null) {
            LOG.error("Worker not accepted, behaviour not available");
            return null;
        }
        WorkerBehaviourConfig behaviour = acceptMsg.behaviour;
        GridLogic.HostHeaders mediaHostHeaders = null;
        GridLogic.HostHeaders downloadHostHeaders = null;
        if (behaviour.isMedia) {
            mediaHostHeaders = parseUrlForHostHeaders(behaviour.mediaAddress);
        }
        if (behaviour.isDownload) {
            downloadHostHeaders = parseUrlForHostHeaders(behaviour.baseDownloadAddress);
        }
        if (mediaHostHeaders != null && downloadHostHeaders != null && (!StringUtil.areEqual(mediaHostHeaders.address, downloadHostHeaders.address) || !ObjectUtil.areEqual(mediaHostHeaders.port, downloadHostHeaders.port))) {
            return null;
        }
        if (mediaHostHeaders != null) {
            return mediaHostHeaders;
        } else {
            return downloadHostHeaders;
        }
    }

    /**
     * URI.create throws IllegalArgumentException on bad syntax, which is logged and mapped to
     * null.
     */
    private static GridLogic.HostHeaders parseUrlForHostHeaders(String url) {
        try {
            URI uri = URI.create(url);
            GridLogic.HostHeaders hostHeaders = new GridLogic.HostHeaders();
            hostHeaders.address = uri.getHost();
            hostHeaders.port = uri.getPort();
            return hostHeaders;
        } catch (IllegalArgumentException e) {
            LOG.error(e, "Could not parse url into URI: %s", url);
            return null;
        }
    }

    /**
     * Any reconfiguration restarts the server, so the new behaviour is picked up on the next
     * accept.
     */
    public void reconfigured(WorkerBehaviourConfig msg) {
        LOG.info("Worker restarting due to reconfiguration by grid core [%s]", msg);
        logic.restart();
    }

    public String getCoreUrl() {
        return getWorkerConfig().coreGridWebUri;
    }

    public String getName() {
        return config == null ? "?" : config.workerName;
    }

    /**
     * Answers with the result of the folder check plus this worker's id and the primary flag
     * echoed from the request.
     */
    public void verifyCanConvertToCore(ConvertToCoreVerifyMsg msg) {
        ConvertToCoreRespMsg response = doVerifyConfigFolderAccess(msg.configPath, msg.randomSequence);
        response.workerId = initSettings.getGridWorkerId();
        response.primary = msg.primary;
        clientSocket.sendJson(GridMessageType.CONVERT_TO_CORE_VERIFY_RESP, response);
    }

    /**
     * Checks run in order and the first failure decides the type: folder exists, settings file
     * present, test file matches, test file deletable. Deleting the test file shows the worker can
     * write to the folder, not just read it.
     */
    private ConvertToCoreRespMsg doVerifyConfigFolderAccess(String configPath, String testFileSequence) {
        ConvertToCoreRespMsg response = new ConvertToCoreRespMsg();
        File configPathFile = new File(configPath);
        if (!configPathFile.exists()) {
            response.type = ConvertToCoreRespMsg.ConvertToCoreRespType.PATH_UNREACHABLE;
            return response;
        }
        File configFile = new File(configPathFile, OsUtil.getAppConfigFileName());
        if (!configFile.exists()) {
            LOG.error("Config path %s is invalid because it does not contain a settings file", configPath);
            response.type = ConvertToCoreRespMsg.ConvertToCoreRespType.NO_CONFIG_FILE;
            return response;
        }
        // The test file is named after the worker id, e.g. id 7 reads "verify-7". With no stored
        // id the name becomes "verify-null".
        File sequenceFile = new File(configPathFile, "verify-" + initSettings.getGridWorkerId());
        try {
            String sequence = IoUtil.readUtf8File(sequenceFile);
            if (!StringUtil.areEqual(sequence, testFileSequence)) {
                LOG.error("Contents of test file do not match what was provided by the core convert request");
                response.type = ConvertToCoreRespMsg.ConvertToCoreRespType.TEST_FILE_MISMATCH;
                return response;
            }
        } catch (IOException e) {
            LOG.error(e, "Could not read test file from config directory");
            response.type = ConvertToCoreRespMsg.ConvertToCoreRespType.READ_FAILED;
            return response;
        }
        boolean deleteWorked = IoUtil.deleteFile(sequenceFile);
        if (!deleteWorked) {
            LOG.error("Could not modify file from config directory");
            response.type = ConvertToCoreRespMsg.ConvertToCoreRespType.WRITE_FAILED;
            return response;
        }
        response.type = ConvertToCoreRespMsg.ConvertToCoreRespType.SUCCESS;
        return response;
    }

    /**
     * Writes the core settings, then writes redirect.txt in the non-redirected config folder
     * holding the shared config path, and moves the local settings file to a ".backup" name. A
     * failed rename is only logged, and the restart still happens.
     */
    public void convertLocalWorkerToCore(ConvertToCoreMsg msg) throws IOException {
        gridLogic.writeCoreSettingsFile(msg.coreId, msg.primary);
        File configPath = OsUtil.getNonRedirectedAppConfigDir();
        File redirectFile = new File(configPath, "redirect.txt");
        try (FileWriter fw = new FileWriter(redirectFile)) {
            fw.write(msg.configPath);
        }
        File settingsFile = OsUtil.getAppConfigFile();
        File renamedFile = new File(settingsFile.getParentFile(), OsUtil.getAppConfigFileName() + ".backup");
        boolean movedFile = IoUtil.moveFile(settingsFile, renamedFile, true);
        if (!movedFile) {
            LOG.error("Failed to rename settings file");
        }

        logic.restart();
    }

    /**
     * Compares as sets, so reordering, spacing or duplicates do not cause a write, e.g. stored "a,
     * b" against [b, a] is equal. Only a real difference rewrites "grid.worker.coreHost".
     */
    public void updateCoreConnectWsAddresses(List<String> wsAddresses) throws IOException {
        String wsListStr = initSettings.getGridWorkerConnectAddress();
        Set<String> existing = Arrays.stream(wsListStr.split(",")).map(String::trim).collect(Collectors.toSet());
        Set<String> updated = new HashSet<>(wsAddresses);

        if (!updated.equals(existing)) {
            // Will only modify if in the case of a difference
            String commaSeparated = StringUtil.cList(wsAddresses);
            HashMap<String, String> update = new HashMap<>();
            update.put("grid.worker.coreHost", commaSeparated);
            initSettings.updateSettings(update);
        }
    }

    /**
     * True only for an export worker whose config has hardware acceleration set to ENABLED.
     */
    boolean isExportHardwareAccelerateConfigured() {
        return config != null && config.isExport && config.exportHardwareAcceleration == GridWorkerHardwareAccelerationConfig.ENABLED;
    }

    /**
     * True before acceptance as well as for an inactive behaviour.
     */
    boolean isStandby() {
        return config == null || !config.active;
    }

    public void updateClipExportTrackingStatusOnCore(ExportJob job, long clipId, TrackedExportStatus trackedExportStatus) {
        workerClipExportTrackingStatusUpdater.updateClipExportTrackingStatusOnCore(job, clipId, trackedExportStatus);
    }

    /**
     * Called after acceptance. Failures are logged and not rethrown, so they do not undo the
     * accept.
     */
    void updateNotificationServices() {
        try {
            if (logic.notificationLogic() != null) {
                logic.notificationLogic().initServicesForGrid();
            }
        } catch (Exception e) {
            LOG.error(e, "Failed to update notification services");
        }
    }
}
