/*
 * Runs the core's end of a grid websocket. It decodes each incoming message by type and routes it
 * either to the worker controller or standby controller that a hello registered, or to the
 * boundary-message handler. On the database core, a worker, boundary or standby hello registers
 * the peer with the active-core logic. On any other core, a worker or boundary hello is answered
 * with the active core's address instead, and a standby hello closes the socket. accept() finishes
 * the worker handshake and marks the socket accepted, which later keep-alives check before
 * recording live stats. Both close and error release whatever worker or standby this socket
 * registered.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.boundary.BoundaryServiceError;
import com.albenex.pss.manager.boundary.DeviceSession;
import com.albenex.pss.manager.boundary.DeviceSessionRegistry;
import com.albenex.pss.manager.logic.grid.dto.BoundaryAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryDeviceStatusMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryEnabledDeviceOperations;
import com.albenex.pss.manager.logic.grid.dto.BoundaryErrorMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryLookupDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryRegisterDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryUnregisterDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckCoreGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreRespMsg;
import com.albenex.pss.manager.logic.grid.dto.CoreKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobReq;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.VideoAddedMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.logic.grid.dto.WorkerReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStartUpErrorMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;

public class GridCoreWebSocket extends GridWebSocket {
    private static final Log LOG = Log.makeLog();

    private String name = "new";    // hostname from the hello message, then the accepted worker name

    /**
     * Becomes true only in accept(). Keep-alive live stats are recorded only after this, because
     * until then name may still be the peer's hostname rather than the accepted worker name.
     */
    private boolean accepted;

    private InitSettings initSettings;

    private GridLogic gridLogic;
    private GridActiveCoreLogic activeCoreLogic;

    /**
     * Set by a worker or boundary hello on the database core. While non-null, this socket owns a
     * registered worker, which close and error hand back to the active-core logic.
     */
    private GridWorkerController worker;

    /**
     * Set only by STANDBY_HELLO on the database core, and released on close or error just like the
     * worker.
     */
    private GridStandbyCoreController standby;

    /**
     * Time of the last decoded keep-alive. It stays null until the first one arrives, which marks
     * the first exchange in the log and lets the error path report how stale keep-alives were.
     */
    private Instant lastKeepAliveReceivedOn;

    public GridCoreWebSocket(InitSettings initSettings, GridLogic gridLogic) {
        this.initSettings = initSettings;
        this.gridLogic = gridLogic;
        // The active-core logic is looked up once here and cached for the socket's lifetime.
        this.activeCoreLogic = gridLogic.coreLogic().activeCoreLogic();
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("WebSocket %s close %s", name, getStatsStr());
        // Either reference may still be null if the peer never sent a hello, so each release is
        // guarded separately.
        if (worker != null) activeCoreLogic.releaseWorker(worker, "Websocket closed");
        if (standby != null) activeCoreLogic.releaseStandby(standby, "Websocket closed");
    }

    @Override
    public void onWebSocketConnect(Session session) {
        LOG.info("WebSocket %s connect", name);
        super.onWebSocketConnect(session);
    }

    @Override
    public void onWebSocketError(Throwable e) {
        LOG.error(e, "WebSocket %s error %s", name, getStatsStr());
        // Keep-alive age is logged only for boundary-service workers, before the worker reference
        // is used for release below.
        if (worker != null && worker.isBoundaryService()) {
            if (lastKeepAliveReceivedOn != null) {
                // The age is a difference of whole epoch seconds. For example, a last keep-alive
                // at second 1000 and an error at second 1012 logs 12.
                LOG.info("WebSocket %s received last KEEP_ALIVE %d seconds ago", name,
                        Instant.now().getEpochSecond() - lastKeepAliveReceivedOn.getEpochSecond());
            } else {
                LOG.info("WebSocket %s has not received any KEEP_ALIVE yet", name);
            }
        }
        if (worker != null) activeCoreLogic.releaseWorker(worker, "Websocket error");
        if (standby != null) activeCoreLogic.releaseStandby(standby, "Websocket error");
    }

    @Override
    protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
        // Boundary message types are routed to handleBoundaryMessage; any type not listed falls
        // through to the base class.
        switch (messageType) {
        case KEEP_ALIVE:
            WorkerKeepAliveMsg keepAliveMsg = decodeJson(WorkerKeepAliveMsg.class, bais);
            // A keep-alive that fails to decode is dropped entirely, with no timestamp update and
            // no MKEEP_ALIVE reply.
            if (keepAliveMsg != null) {
                if (lastKeepAliveReceivedOn == null)
                    LOG.info("WebSocket activated exchange of KEEP_ALIVE messages with %s", name);
                lastKeepAliveReceivedOn = Instant.now();
                // Stats are keyed by name, which accept() has set to the accepted worker name by
                // the time accepted is true.
                if (accepted && keepAliveMsg.liveStats != null) {
                    activeCoreLogic.updateWorkerLiveStats(name, keepAliveMsg.liveStats);
                    worker.setMediaFramesProcessed(keepAliveMsg.liveStats.mediaFramesProcessed);
                }
                // Allocation info is applied whether or not the socket has been accepted.
                if (keepAliveMsg.rvalloc != null) {
                    ReplicatableVersionNumber.updateWorkerAllocationInfo(worker, keepAliveMsg.rvalloc, activeCoreLogic);
                }

                // Each decoded keep-alive is answered with the current number base for workers'
                // version-number allocation.
                CoreKeepAliveMsg response = new CoreKeepAliveMsg();
                response.rvnAllocateNumberBase = ReplicatableVersionNumber.getAllocateBaseForWorkers(activeCoreLogic);
                sendJson(GridMessageType.MKEEP_ALIVE, response);
            }
            break;
        case WORKER_HELLO:
        case SLAVE_HELLO:
            WorkerHelloMsg helloMsg = decodeJson(WorkerHelloMsg.class, bais);
            // A missing hello goes through the error path, which releases anything already
            // registered on this socket.
            if (helloMsg == null) {
                onWebSocketError(new Error("No hello message"));
            } else if (gridLogic.isDbCore()) {
                // The peer's hostname replaces "new" as the log name until accept() renames it.
                name = helloMsg.hostname;
                LOG.info("WebSocket %s got hello message %s", name, helloMsg);
                activeCoreLogic.storeLearnedWsAddressIfUnknownAndNonNull(helloMsg.coreWsAddress);
                // The false flag registers a plain worker; the boundary hello passes true.
                worker = activeCoreLogic.registerWorker(this, helloMsg, false);
            } else {
                // A non-database core only points the peer at the active core's address. If that
                // address is unknown, nothing is sent and the hello goes unanswered.
                if (gridLogic.getActiveWsAddress() != null) {
                    WorkerAcceptMsg acceptMsg = new WorkerAcceptMsg();
                    acceptMsg.activeWsAddress = gridLogic.getActiveWsAddress();
                    sendJson(GridMessageType.WORKER_ACCEPT, acceptMsg);
                }
            }
            break;
        case WORKER_READY:
            WorkerReadyMsg readyMsg = decodeJson(WorkerReadyMsg.class, bais);
            LOG.info("WebSocket %s got ready message %s", name, readyMsg);
            // worker is not null-checked here, so a ready message is handled on the assumption
            // that a hello has already registered a worker.
            worker.ready(readyMsg);
            break;
        case WORKER_GOING:
            // Shutdown and status notices are ignored when no worker is registered.
            if (worker != null) {
                LOG.info("WebSocket %s got shutting down message", name);
                worker.shuttingDown();
            }
            break;
        case WORKER_STATUS:
            if (worker != null) {
                LOG.info("WebSocket %s got worker status message", name);
                worker.setWorkerStatus(decodeJson(WorkerStatusMsg.class, bais));
            }
            break;
        case VIDEO_ADDED:
            // From here on, worker messages are decoded and passed straight to the registered
            // worker controller without a null check on worker.
            VideoAddedMsg msg = decodeJson(VideoAddedMsg.class, bais);
            worker.videoFileAdded(msg.videoId);
            break;
        case MEDIA_QUERY:
            worker.processMediaResourceQuery(decodeJson(MediaQueryMsg.class, bais));
            break;
        case MEDIA_COOKIE_REQ:
            worker.processMediaSessionCookieSetupRequest(decodeJson(MediaSessionCookieSetupReqMsg.class, bais));
            break;
        case DOWNLOAD_REGISTER:
            worker.findDownloadRequest(decodeJson(DownloadFindOrRegisterMsg.class, bais));
            break;
        case DOWNLOAD_PAUSED:
            worker.downloadPaused(decodeJson(DownloadEventMsg.class, bais));
            break;
        case DOWNLOAD_ABANDONED:
            worker.downloadAbandoned(decodeJson(DownloadEventMsg.class, bais));
            break;
        case DOWNLOAD_COMPLETED:
            worker.downloadCompleted(decodeJson(DownloadEventMsg.class, bais));
            break;
        case DOWNLOAD_PROGRESS:  
            worker.downloadProgress(decodeJson(DownloadEventMsg.class, bais));
            break;
        case EXPORT_PROGRESS:
            worker.exportProgress(decodeJson(ExportMsg.class, bais));
            break;
        case EXPORT_FINISHED:   
            worker.exportFinished(decodeJson(ExportMsg.class, bais));
            break;
        case FILE_LOCK_REQ:
            worker.fileLockRequest(decodeJson(FileLockReqMsg.class, bais));
            break;
        case FILE_LOCK_CLOSE:
            worker.fileLockClose(decodeJson(FileLockReqMsg.class, bais));
            break;
        case FILE_LOCK_UPGRADE:
            worker.fileLockUpgrade(decodeJson(FileLockReqMsg.class, bais));
            break;
        case CHECK_FILE_SPACES_RESP:
            worker.fileSpaceCheckComplete(decodeJson(CheckFileSpacesRespMsg.class, bais));
            break;
        case CHECK_CORE_GRID_WEB_URI_RESP:
            worker.coreGridWebUriCheckComplete(decodeJson(CheckCoreGridWebUriResp.class, bais));
            break;
        case VERIFY_WORKER_CONFIG:
            VerifyWorkerResponseMsg msg2 = new VerifyWorkerResponseMsg();
            // This is answered without any registration. Workers are reported as allowed when no
            // active-core logic exists or when the grid is enabled.
            msg2.gridWorkersAllowed = activeCoreLogic == null || activeCoreLogic.isGridEnabled();
            msg2.coreId = gridLogic.getCoreId();
            sendJson(GridMessageType.VERIFY_WORKER_CONFIG_RESP, msg2);
            break;
        case STARTUP_ERROR:
            WorkerStartUpErrorMsg startUpMsg = decodeJson(WorkerStartUpErrorMsg.class, bais);
            // The error is stored on the worker before it is logged.
            worker.setError(startUpMsg.result);
            LOG.error("WebSocket got error message: %s", startUpMsg.result);
            break;
        case CONVERT_TO_CORE_VERIFY_RESP:
            ConvertToCoreRespMsg response = decodeJson(ConvertToCoreRespMsg.class, bais);
            worker.handleWorkerConvertToCoreVerifyResponse(response);
            break;
        case IMPORT_TASK_RESULT:
            worker.importTaskFinished(decodeJson(ImportResultMsg.class, bais));
            break;
        case SCRAMBLE_KEY_REQ:
            worker.processScrambleKeyRequest(decodeJson(ScrambleKeyReqMsg.class, bais));
            break;
        case DESCRAMBLE_DATA_REQ:
            worker.processDescrambleDataRequest(decodeJson(ScrambledDataReqMsg.class, bais));
            break;
        case SCRAMBLE_DATA_REQ:
            worker.processScrambleDataRequest(decodeJson(ScrambledDataReqMsg.class, bais));
            break;
        case NEW_SCRAMBLE_KEY_REQ:
            worker.processNewScrambleKeyRequest(decodeJson(NewScrambleKeyReqMsg.class, bais));
            break;
        case UPDATE_EXPORT_REQ:
            worker.processExportJobUpdate(decodeJson(UpdateExportJobReq.class, bais));
            break;
        case UPDATE_CLIP_EXPORT_STATUS_REQ:
            worker.processClipExportStatusUpdate(decodeJson(UpdateClipExportStatusReqMsg.class, bais));
            break;
        case STANDBY_HELLO:
            StandbyHelloMsg hello = decodeJson(StandbyHelloMsg.class, bais);
            // Only the database core accepts standbys; any other core closes the connection with
            // reason "not active".
            if (gridLogic.isDbCore()) {
                standby = activeCoreLogic.registerStandby(hello, this);
            } else {
                close("not active");
            }
            break;
        case BOUNDARY_HELLO:
        case BOUNDARY_READY:
        case BOUNDARY_REGISTER_DEVICE:
        case BOUNDARY_CHECKIN_DEVICE:
        case BOUNDARY_LOOKUP_DEVICE:
        case BOUNDARY_UNREGISTER_DEVICE:
        case BOUNDARY_ERROR:
            handleBoundaryMessage(messageType, bais);
            break;
        default:
            super.handleMessage(messageType, bais);
            break;
        }
    }

    /**
     * Finishes the handshake for a registered worker. It renames the socket to the behaviour's
     * worker name, marks it accepted, and sends BOUNDARY_ACCEPT or WORKER_ACCEPT.
     */
    public void accept(WorkerConfig config, WorkerBehaviourConfig behaviour, WorkerLicenceState licence,
            boolean isBoundary, VdsStatus vdsStatus) {
        LOG.info("WebSocket %s (%s) sending accept message", behaviour.workerName, name);
        name = behaviour.workerName;
        accepted = true;

        WorkerAcceptMsg msg;
        // A boundary accept also carries the device-operation switches, VDS status with its
        // isolation flag, and the legacy RFID config.
        if (isBoundary) {
            BoundaryAcceptMsg boundaryAccept = new BoundaryAcceptMsg();
            boundaryAccept.enabledDeviceOperations = new BoundaryEnabledDeviceOperations(
                    initSettings.isBoundaryServiceConfigurationDownloadEnabled(),
                    initSettings.isBoundaryServiceFirmwareUpgradeEnabled());
            boundaryAccept.vdsStatus = vdsStatus;
            boundaryAccept.isIsolated = vdsStatus.isIsolated();
            boundaryAccept.rfidConfig = initSettings.getLegacyRfidConfig();

            // Each secret is fetched in its own try block, so a failure leaves only that field
            // unset. The other secret is still tried, and the accept is still sent.
            try {
                boundaryAccept.vehicleAdminPasswordHash = activeCoreLogic.getVehicleAdminPasswordHash();
            } catch (Exception e) {
                LOG.error(e, "Failed to get vehicle admin password");
            }
            try {
                boundaryAccept.parGroupKey = gridLogic.getSettingsLogic().getParGroupKey();
            } catch (Exception e) {
                LOG.error(e, "Failed to get decrypted ParGroupKey");
            }

            msg = boundaryAccept;
        } else {
            msg = new WorkerAcceptMsg();
        }

        // These fields are filled the same way for both message kinds.
        msg.success = true;
        msg.config = config;
        msg.behaviour = behaviour;
        msg.licence = licence;
        msg.rvnAllocateNumberBase = ReplicatableVersionNumber.getAllocateBaseForWorkers(activeCoreLogic);
        // The core's websocket addresses are copied into a fresh list for the message.
        msg.coreConnectAddresses = new ArrayList<>(activeCoreLogic.getWsAddresses());

        sendJson(isBoundary ? GridMessageType.BOUNDARY_ACCEPT : GridMessageType.WORKER_ACCEPT, msg);
        // Inactive workers get a 45-second idle timeout on their session; active ones keep
        // whatever timeout the session already has.
        if (!behaviour.active) {
            session.setIdleTimeout(Duration.ofMillis(45000L));
        }
    }

    public void close(String reason) {
        // The reason is only logged; the session is closed without passing it on.
        LOG.info("WebSocket %s closing %s", name, reason);
        session.close();
    }

    /**
     * Handles boundary-service messages. A fresh device-status message is built on every call, but
     * only register and lookup fill it in and send it.
     */
    private void handleBoundaryMessage(GridMessageType messageType, ByteArrayInputStream bais) {
        final DeviceSessionRegistry deviceSessionRegistry = gridLogic.getDeviceSessionRegistry();
        BoundaryDeviceStatusMsg deviceStatusMsg = new BoundaryDeviceStatusMsg();

        switch (messageType) {
        case BOUNDARY_HELLO:
            BoundaryHelloMsg helloMsg = decodeJson(BoundaryHelloMsg.class, bais);
            if (helloMsg == null) {
                onWebSocketError(new Error("No hello message"));
            } else if (gridLogic.isDbCore()) {
                name = helloMsg.hostname;
                LOG.info("WebSocket %s received BOUNDARY_HELLO message %s", name, helloMsg);
                activeCoreLogic.storeLearnedWsAddressIfUnknownAndNonNull(helloMsg.coreWsAddress);
                worker = activeCoreLogic.registerWorker(this, helloMsg, true);
            } else {
                // A non-database core answers with the active address plus the enabled device
                // operations, and only when an active address is known.
                if (gridLogic.getActiveWsAddress() != null) {
                    BoundaryAcceptMsg acceptMsg = new BoundaryAcceptMsg();
                    acceptMsg.activeWsAddress = gridLogic.getActiveWsAddress();
                    acceptMsg.enabledDeviceOperations = new BoundaryEnabledDeviceOperations(
                            initSettings.isBoundaryServiceConfigurationDownloadEnabled(),
                            initSettings.isBoundaryServiceFirmwareUpgradeEnabled());
                    sendJson(GridMessageType.BOUNDARY_ACCEPT, acceptMsg);
                }
            }
            break;
        case BOUNDARY_READY:
            BoundaryReadyMsg readyMsg = decodeJson(BoundaryReadyMsg.class, bais);
            LOG.info("WebSocket %s received BOUNDARY_READY message %s", name, readyMsg);
            // Like WORKER_READY, this assumes a boundary hello has already set worker.
            worker.ready(readyMsg);
            break;
        case BOUNDARY_REGISTER_DEVICE:
            BoundaryRegisterDeviceMsg registerDeviceMsg = decodeJson(BoundaryRegisterDeviceMsg.class, bais);
            LOG.info("WebSocket %s received BOUNDARY_REGISTER_DEVICE message %s", name, registerDeviceMsg);

            String did = null;
            // Sessions are keyed by serial number. An existing session is reused as-is; only an
            // unknown serial triggers DID reconciliation.
            DeviceSession deviceSession = deviceSessionRegistry.find(registerDeviceMsg.serialNumber);
            if (deviceSession == null) {
                did = gridLogic.reconcileBoundaryDeviceToDid(
                        registerDeviceMsg.type, registerDeviceMsg.serialNumber, registerDeviceMsg.deviceName);
                // For an unknown serial whose DID cannot be reconciled, nothing is registered, and
                // the status still goes out with did null plus the echoed serial and device id.
                if (did != null) {
                    // For a newly registered session, the reply carries the DID but leaves
                    // serviceInstanceId unset; only an already-known session reports its stored
                    // instance id.
                    deviceSession = new DeviceSession(registerDeviceMsg.serviceInstanceId, registerDeviceMsg.serialNumber,
                            registerDeviceMsg.deviceId, did);
                    deviceSessionRegistry.register(deviceSession);
                } else {
                    LOG.info("Unable to reconcile Did for device '%s'", registerDeviceMsg.serialNumber);
                }
            } else {
                did = deviceSession.getDid();
                deviceStatusMsg.serviceInstanceId = deviceSession.getServiceInstanceId();
            }

            // The status is always sent, whichever branch produced did.
            deviceStatusMsg.did = did;
            deviceStatusMsg.serialNumber = registerDeviceMsg.serialNumber;
            deviceStatusMsg.deviceId = registerDeviceMsg.deviceId;

            LOG.info("WebSocket %s is sending BOUNDARY_DEVICE_STATUS message %s...", name, deviceStatusMsg);
            sendJson(GridMessageType.BOUNDARY_DEVICE_STATUS, deviceStatusMsg);
            break;
        case BOUNDARY_LOOKUP_DEVICE:
            BoundaryLookupDeviceMsg lookupDeviceMsg = decodeJson(BoundaryLookupDeviceMsg.class, bais);
            LOG.info("WebSocket %s received BOUNDARY_LOOKUP_DEVICE message %s", name, lookupDeviceMsg);

            // A lookup fills in only serviceInstanceId, and only for a known serial; did, serial
            // and device id stay unset in the reply.
            deviceSession = deviceSessionRegistry.find(lookupDeviceMsg.serialNumber);
            if (deviceSession != null) {
                deviceStatusMsg.serviceInstanceId = deviceSession.getServiceInstanceId();
            }

            LOG.info("WebSocket %s is sending BOUNDARY_DEVICE_STATUS message %s...", name, deviceStatusMsg);
            sendJson(GridMessageType.BOUNDARY_DEVICE_STATUS, deviceStatusMsg);
            break;
        case BOUNDARY_UNREGISTER_DEVICE:
            BoundaryUnregisterDeviceMsg unregisterDeviceMsg = decodeJson(BoundaryUnregisterDeviceMsg.class, bais);
            LOG.info("WebSocket %s received BOUNDARY_UNREGISTER_DEVICE message %s", name, unregisterDeviceMsg);
            // Unregistering removes the session by serial number and sends no reply.
            deviceSessionRegistry.unregister(unregisterDeviceMsg.serialNumber);
            break;
        case BOUNDARY_ERROR:
            BoundaryErrorMsg errorMsg;
            // A decode failure is replaced by an UnknownError message, so the boundary service's
            // error handler is called either way.
            try {
                errorMsg = decodeJson(BoundaryErrorMsg.class, bais);
                LOG.info("WebSocket %s received BOUNDARY_ERROR message %s", name, errorMsg);
            } catch (Throwable t) {
                LOG.error(t, "WebSocket %s failed while decoding BOUNDARY_ERROR message", name);
                errorMsg = new BoundaryErrorMsg(BoundaryServiceError.UnknownError,
                        "Failed to decode error from boundary service");
            }

            gridLogic.coreLogic().getBoundaryService().handleErrorFromGrid(errorMsg.errorType, errorMsg.errorDetails);
            break;
        // BOUNDARY_CHECKIN_DEVICE is routed here but has no case, so it is accepted and ignored.
        default:
            break;
        }
    }
}
