/*
 * Runs the worker side of a grid web socket to a core node, built on GridConnectToCoreSocket. On
 * connect it starts a daemon thread running a GridWorkerStateReplicator, then sends a WORKER_HELLO
 * built from this worker's web socket address. Each incoming message type is decoded from JSON
 * into its own message class and handed to a component from GridWorkerLogic, to the settings or
 * licence logic, or to the callback given at construction. Types not listed here fall through to
 * the superclass. setInactive uses the replicator created at connect time, so it may only be
 * called after onWebSocketConnect.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreVerifyMsg;
import com.albenex.pss.manager.logic.grid.dto.CoreKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.CoreListUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadPauseReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadResumeReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadStopReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockRespMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.logic.grid.dto.LicenceStateMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryRespMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.logic.grid.dto.SimpleGridReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusRespMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobResp;
import com.albenex.pss.manager.logic.grid.dto.WorkerAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Grid worker web socket, between us and the core node
 */
public class GridWorkerWebSocket extends GridConnectToCoreSocket {

    private static final Log LOG = Log.makeLog();

    /**
     * Source of the worker components that handleMessage routes decoded requests and responses to.
     */
    private final GridWorkerLogic workerLogic;
    /**
     * Invoked when the core answers the hello with WORKER_ACCEPT, and given this socket and the
     * decoded message.
     */
    private final AcceptedCallback acceptedCallback;
    /**
     * Assigned anew on every connect and read by setInactive; it stays null until the first
     * onWebSocketConnect.
     */
    private GridWorkerStateReplicator stateReplicator;

    public GridWorkerWebSocket(Logic logic, GridLogic gridLogic, GridWorkerLogic workerLogic, String wsAddress,
                               AcceptedCallback acceptedCallback, ClosedCallback closedCallback) {
        // The address goes to the superclass, which holds it as wsAddress; the hello message sent
        // on connect is built from it.
        super(logic, gridLogic, closedCallback, wsAddress);
        this.workerLogic = workerLogic;
        this.acceptedCallback = acceptedCallback;
    }

    /**
     * Called by Jetty when we open a new web socket
     */
    @Override
    public void onWebSocketConnect(Session session) {
        LOG.info("WebSocket connect");
        // The superclass handling runs first. The replicator thread is then started before the
        // hello is sent, so it is already running by the time the core can reply with
        // WORKER_ACCEPT.
        super.onWebSocketConnect(session);
        startConnectionReplicator();
        sendJson(GridMessageType.WORKER_HELLO, workerLogic.getWorkerHelloMessage(wsAddress));
    }

    /**
     * Handle a message that isn't handled by GridConnectToCore
     */
    @Override
    protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
        // Each case decodes the stream at most once into the class that type expects;
        // FS_CONFIG_CHANGED leaves it unread because its handler takes no argument.
        switch (messageType) {

            case WORKER_ACCEPT: {
                final WorkerAcceptMsg acceptMsg = decodeJson(WorkerAcceptMsg.class, bais);
                // This socket only forwards itself and the message; what acceptance means is
                // decided by the callback's owner.
                acceptedCallback.accepted(this, acceptMsg);
                break;
            }

            case MEDIA_QUERY_RESP:
                workerLogic.getWorkerMediaResourceStore().handleResponse(decodeJson(MediaQueryRespMsg.class, bais));
                break;

            case MEDIA_SESSION_GONE:
                // The payload is a bare integer, passed straight to sessionGone on the media
                // resource store.
                workerLogic.getWorkerMediaResourceStore().sessionGone(decodeJson(Integer.class, bais));
                break;

            case MEDIA_COOKIE_RESP:
                workerLogic.getWorkerMediaCookieSetupManager().handleResponse(decodeJson(MediaSessionCookieSetupRespMsg.class, bais));
                break;

            case FS_CONFIG_CHANGED:
                // Nothing is decoded for this type; the settings logic is only notified.
                logic.settingsLogic().fsConfigUpdatedOnGridCore();
                break;

            case SETTINGS_CHANGED:
                logic.settingsLogic().settingsUpdatedOnGridCore(decodeJson(ConfigChangeMsg.class, bais));
                break;

            case DOWNLOAD_REGISTER_RESP:
                workerLogic.getWorkerDownloadRequestRegistry().handleRegisterResponse(decodeJson(DownloadFindOrRegisterRespMsg.class, bais));
                break;

            case DOWNLOAD_RESUME_REQ:
                workerLogic.getWorkerDownloadRequestRegistry().handleResumeRequest(decodeJson(DownloadResumeReqMsg.class, bais));
                break;

            case DOWNLOAD_PAUSE_REQ:
                workerLogic.getWorkerDownloadRequestRegistry().handlePauseRequest(decodeJson(DownloadPauseReqMsg.class, bais));
                break;

            case DOWNLOAD_STOP_REQ:
                workerLogic.getWorkerDownloadRequestRegistry().handleStopRequest(decodeJson(DownloadStopReqMsg.class, bais));
                break;

            case START_EXPORT:
                workerLogic.getWorkerExportRunnerManager().handleStartExport(decodeJson(ExportMsg.class, bais));
                break;

            case CANCEL_EXPORT:
                workerLogic.getWorkerExportRunnerManager().handleCancelExport(decodeJson(ExportMsg.class, bais));
                break;

            case FILE_LOCK_RESP:
                workerLogic.getWorkerFileLocker().handleResponse(decodeJson(FileLockRespMsg.class, bais));
                break;

            case SCRAMBLE_KEY_RESP:
                workerLogic.getKeyEncryptor().handleResponse(decodeJson(ScrambleKeyRespMsg.class, bais));
                break;

            // Scramble and descramble data responses decode to the same class and go to the same
            // key encryptor handler.
            case DESCRAMBLE_DATA_RESP:
            case SCRAMBLE_DATA_RESP:
                workerLogic.getKeyEncryptor().handleResponse(decodeJson(ScrambledDataRespMsg.class, bais));
                break;

            case NEW_SCRAMBLE_KEY_RESP:
                workerLogic.getKeyEncryptor().handleResponse(decodeJson(NewScrambleKeyRespMsg.class, bais));
                break;

            case UPDATE_EXPORT_RESP:
                workerLogic.getWorkerExportJobUpdater().handleResponse(decodeJson(UpdateExportJobResp.class, bais));
                break;

            case CHECK_FILE_SPACES_REQ:
                workerLogic.checkAllFileSpaces(decodeJson(SimpleGridReqMsg.class, bais));
                break;

            case CHECK_CORE_GRID_WEB_URI_REQ:
                workerLogic.checkCoreGridWebUri(decodeJson(SimpleGridReqMsg.class, bais));
                break;

            case MKEEP_ALIVE: {
                CoreKeepAliveMsg msg = decodeJson(CoreKeepAliveMsg.class, bais);
                // A message that decodes to null is ignored, leaving the allocation base
                // unchanged. Otherwise the core's rvnAllocateNumberBase is set through the static
                // setter on ReplicatableVersionNumber, so it applies to every user of that class.
                if (msg != null) {
                    ReplicatableVersionNumber.setAllocationBaseFromCore(msg.rvnAllocateNumberBase);
                }
                break;
            }

            case LICENCE_STATE: {
                LicenceStateMsg msg = decodeJson(LicenceStateMsg.class, bais);
                // The licence state is applied only when both the message and its licence are
                // present; anything else is dropped without logging.
                if (msg != null && msg.licence != null) {
                    logic.licenceLogic().applyWorkerLicenceState(msg.licence);
                }
                break;
            }

            case RECONFIGURED: {
                WorkerBehaviourConfig msg = decodeJson(WorkerBehaviourConfig.class, bais);
                workerLogic.reconfigured(msg);
                break;
            }

            case CONVERT_TO_CORE_VERIFY: {
                ConvertToCoreVerifyMsg msg = decodeJson(ConvertToCoreVerifyMsg.class, bais);
                workerLogic.verifyCanConvertToCore(msg);
                break;
            }

            case CONVERT_TO_CORE: {
                ConvertToCoreMsg msg = decodeJson(ConvertToCoreMsg.class, bais);
                try {
                    workerLogic.convertLocalWorkerToCore(msg);
                } catch (IOException e) {
                    // The IOException does not escape handleMessage: it goes to handleIOException
                    // with a description of the failed step, and the switch then breaks normally.
                    handleIOException(e, "converting to core node");
                }
                break;
            }

            case CORE_LIST_UPDATE: {
                CoreListUpdateMsg msg = decodeJson(CoreListUpdateMsg.class, bais);
                try {
                    // The core's list of web socket addresses is handed to the worker logic; an
                    // IOException is reported the same way as in the conversion case above.
                    workerLogic.updateCoreConnectWsAddresses(msg.wsAddresses);
                } catch (IOException e) {
                    handleIOException(e, "updating core list");
                }
                break;
            }

            case START_IMPORT_TASK:
                workerLogic.getWorkerImportRunnerManager().handleStartTask(decodeJson(ImportTaskMsg.class, bais));
                break;

            case UPDATE_CLIP_EXPORT_STATUS_RESP:
                workerLogic.getWorkerClipExportTrackingStatusUpdater().handleResponse(decodeJson(UpdateClipExportStatusRespMsg.class, bais));
                break;

            default:
                // Any type not matched above is delegated to GridConnectToCoreSocket.
                super.handleMessage(messageType, bais);
                break;
        }
    }

    /**
     * Start the thread that replicates this worker's state to the core
     */
    private void startConnectionReplicator() {
        // Each call builds a fresh replicator and thread and overwrites both references, so a
        // reconnect never reuses the previous replicator.
        stateReplicator = new GridWorkerStateReplicator(logic, this);
        keepAliveThread = new Thread(stateReplicator);
        keepAliveThread.setName("gridws-keepalive");
        // As a daemon thread it does not keep the JVM running at shutdown.
        keepAliveThread.setDaemon(true);
        keepAliveThread.start();
    }

    /**
     * Mark this connection as inactive, with a longer idle timeout
     */
    void setInactive() {
        // 45 * 1000 ms gives this session a 45 second idle timeout.
        session.setIdleTimeout(Duration.ofMillis(45 * 1000));
        // The replicator is told as well; it is the one created by the most recent connect, so
        // this call must follow onWebSocketConnect.
        stateReplicator.setInactive();
    }

    /**
     * Implemented by the connection's owner to react when the core accepts this worker.
     */
    public interface AcceptedCallback {
        void accepted(GridWorkerWebSocket webSocket, WorkerAcceptMsg acceptMsg);
    }

}
