/*
 * Keeps the server-side picture of one device that external agents report on, and passes changes
 * to an attached DeviceController while a state machine decides the follow-up work. Agent reports
 * arrive through updateStatusFromAgent, which merges each field into local state and forwards the
 * relevant parts to the controller inside one update batch. It then kicks the state machine when
 * something it reacts to has changed. Requests from elsewhere (downloads, upgrades, assignment,
 * resets, restarts) are wrapped in execute with a label and passed to the state machine's
 * sub-machines. Only one agent session is active at a time; competing sessions wait in an ignored
 * set and are torn down when the active one is removed. attachController replays the cached state
 * into a new controller, and detachController drops it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.logic.device.bwcCapabilities.SvxDeviceCapabilities;
import com.albenex.pss.manager.logic.device.bwcCapabilities.V700DeviceCapabilities;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceCapabilities;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityExemptionChecker;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfIntervalAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceRecordingState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGsmStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSimAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.HardwareInterfaceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.RatfCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.RoamingInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SdCardIdAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SelfTestErrorsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatus;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutorWithContext;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Holds the agent-reported state of one device, identified by a fixed did, and acts on it through
 * an ExternalAgentDeviceStateMachine built in the constructor. It also starts websocket streams
 * for the device and sends commands to it through the current agent session.
 */
public class ExternalAgentDeviceController extends ExternalAgentCommandProcessor implements AlbenexStreamInitiator, ExternalAgentController {
    private static final Log LOG = Log.makeLog();
    /**
     * 25 seconds. A connected or docked transition seen within this window after reenumerated() is
     * not passed to the state machine as a new connection.
     */
    private static final long REENUMERATION_RECONNECT_BLACKOUT_MS = 25 * 1000L;

    private final String did;
    private String shortId;
    private DeviceController controller;
    private ExternalAgentSession agentSession;
    /**
     * Null whenever empty. Holds sessions that lost to the active session or were displaced by a
     * better one; removeAgentSession tears them all down once the active session goes.
     */
    private Set<ExternalAgentSession> ignoredAgentSessions;
    private final ExternalAgentDeviceStateMachine stateMachine;
    private ExternalAgentDeviceMetadataAdto metadata;
    /**
     * Replaced wholesale by a full status report, left untouched by incremental reports once it
     * exists, and merged piecewise by mergeConfigurationChanges.
     */
    private DeviceConfigurationSummary configuration;
    private AgentDeviceType deviceType = AgentDeviceType.unknown;
    private ExternalAgentDeviceStatus status = ExternalAgentDeviceStatus.CONNECTED;
    /**
     * Set by reenumerated() and cleared by the next connected transition, whether or not that
     * transition fell inside the blackout.
     */
    private Long reenumeratedTime;
    private ErrorAdto error;
    private ExternalAgentDeviceLocationAdto location;
    private BatteryStatus batteryStatus;
    private UpgradeStatus upgradeStatus;
    private PssFirmwareAdto firmware;
    /**
     * The firmware object last given to the controller. It is compared by reference, so only a
     * newly received firmware object is forwarded again.
     */
    private PssFirmwareAdto reportedFirmware;
    private FipsStatusAdto fipsStatus;
    private DeviceRecordingState recordingState;
    private DeviceStreamState wsStream;
    private DeviceStreamState webRtcStream;
    /**
     * Starts as an empty list, but a full report without cameras stores null here; the same holds
     * for mics below.
     */
    private List<ExternalAgentDeviceCameraAdto> cameras = Collections.emptyList();
    private List<ExternalAgentDeviceMicrophoneAdto> mics = Collections.emptyList();
    private ExternalAgentGeoFixAdto geoFix;
    private List<ExternalAgentGpioStatus> gpioStatus;
    private JsonObject blePairings;
    private JsonObject bluetoothPairings;
    private boolean rejectedPairingDatabase;
    private PssHardwareAdto hardware;
    private EnumSet<DeviceCapability> deviceCapabilities;
    /**
     * Keyed by deviceFile in insertion order. Discovered files replace entries with the same key,
     * and the map is emptied on a full report or a disconnect.
     */
    private final LinkedHashMap<String, ExternalAgentFileAdto> files = new LinkedHashMap<>();
    /**
     * Reset to false when a full report arrives or new files are discovered, so that idle can be
     * signalled again.
     */
    private boolean idleSent;
    private boolean suppressIdle;
    private SelfTestErrorsAdto selfTest;
    /**
     * Derived from hardware.batteryId; only the DB and BB bad-battery codes produce a value.
     */
    private DeviceSelfDiagnosedErrorAdto batteryError;
    /**
     * Combines the agent's self-test errors with batteryError; rebuilt by updateSelfTestResults
     * whenever either changes.
     */
    private DeviceSelfDiagnosedErrors selfTestResults;
    private RoamingInfoAdto roamingInfo;
    private ExternalAgentGsmStatusAdto gsmStatus;
    private ClientSecurityInfo clientSecurityInfo;

    /**
     * Given a supplier that reads agentSession on each call, so it always evaluates against the
     * session current at that moment.
     */
    private final ExternalAgentSecurityEvaluator securityEvaluator;
    private final ExternalAgentEscalationEvaluator escalationEvaluator = new ExternalAgentEscalationEvaluator();

    /**
     * Passed to the state machine factory; controllerDefunct is how this controller is reported as
     * no longer usable.
     */
    interface Listener {
        void controllerDefunct(ExternalAgentDeviceController device);
    }

    /**
     * hardware must be set before updateBatteryErrorIfRequired runs, because the battery fault is
     * derived from hardware.batteryId. The exemption flags come from logic's init settings and are
     * read once here.
     */
    public ExternalAgentDeviceController(ExternalAgentDeviceAdto device,
                                         Logic logic,
                                         TracingExecutorWithContext executor,
                                         Listener listener) {
        super("DEV", device.did, LOG, executor);
        did = device.did;
        ExternalAgentStateMachineFactory factory = new ExternalAgentStateMachineFactory(this, logic, listener);
        stateMachine = new ExternalAgentDeviceStateMachine(factory);
        shortId = device.shortId;
        hardware = device.hardware;
        updateBatteryErrorIfRequired();
        deviceCapabilities = DeviceCapability.toEnumSet(device.deviceCapabilities);
        securityEvaluator = new ExternalAgentSecurityEvaluator(
            () -> agentSession,
            new ExternalAgentSecurityExemptionChecker(
                logic.getInitSettings().isVmaVbCompanionExempt(),
                logic.getInitSettings().isVmaPrivateConnectionsExempt()));
    }

    /**
     * Stops the state machine; requests already wrapped in execute may still reach it.
     */
    void shutdown() {
        stateMachine.shutdown();
    }

    public DeviceController getController() {
        return controller;
    }

    @Override
    public ExternalAgentSession getAgentSession() {
        return agentSession;
    }

    @Override
    public String getDid() {
        return did;
    }

    @Override
    public CertificatesAdto getCertificates() {
        // Null until a configuration has been received, or when it carries no certificates.
        return configuration != null ? configuration.certificates : null;
    }

    @Override
    public boolean isCapableOfGeneratingClientCertificate() {
        // Both capabilities must pass isCapabilityAllowed, which checks both logic's permission
        // and the agent's advertisement. An untrusted client still passes, because both are on the
        // exemption list in isActionPermitted.
        return
            isCapabilityAllowed(ExternalAgentCapability.client_certificate) &&
            isCapabilityAllowed(ExternalAgentCapability.generate_certificate);
    }

    /** Returns the agent ID if a session is active, otherwise null. */
    public String getAgentId() {
        // The field is read once into a local, so the null check and the call use the same session
        // even if the field changes meanwhile.
        ExternalAgentSession session = agentSession;
        if (session != null) return session.getAgentId();
        return null;
    }

    /**
     * Returns the (potentially unconfirmed) short ID reported by the device or agent.  This value
     * is available regardless of whether the device is currently connected.
     */
    public String getAdvertisedShortId() {
        // Updated from the constructor and from configuration changes that carry a shortId.
        return shortId;
    }

    @Override
    public String getSerialNumber() {
        // Null when no hardware block has been reported.
        return hardware == null ? null : hardware.serial;
    }

    /** Returns true if logic is currently permitting the given capability and the agent has advertised this capability. */
    @Override
    public boolean isCapabilityAllowed(ExternalAgentCapability cap) {
        // Logic's permission is checked first, so an untrusted client fails here before the
        // session's capability list is consulted.
        if (!isActionPermitted(cap)) return false;
        return isCapableOf(cap);
    }

    /** Returns true if the agent has advertised this capability.  Doesn't take into account requirements imposed by logic. */
    public boolean isCapableOf(ExternalAgentCapability cap) {
        // False when there is no session, whatever capabilities an earlier session advertised.
        ExternalAgentSession s = agentSession;
        return s != null && s.isCapabilityRegistered(cap);
    }

    // i.e. with regard to security, is LOGIC ok with us doing an action?
    // Most actions depend on the client being trusted.  Exceptions below.
    private boolean isActionPermitted(ExternalAgentCapability cap) {
        // When the client is trusted, every capability is permitted. Otherwise only the four
        // listed pass; for example firmware_upgrade is refused and factory_reset allowed.
        if (stateMachine.security.isClientTrusted()) return true;
        return switch (cap) {
            case factory_reset, generate_certificate, client_certificate, vma_enroll -> true;
            default -> false;
        };
    }

    public boolean isAssignable(PssUserOrGroup forOperator) {
        // Each of the following predicates requires isDocked first, then defers to the relevant
        // sub-machine.
        return isDocked() && stateMachine.configuration.isAssignable(forOperator);
    }

    public boolean isReturnable() {
        return isDocked() && stateMachine.configuration.isReturnable();
    }

    public boolean isFactoryResettable() {
        return isDocked() && stateMachine.factoryReset.isFactoryResettable();
    }

    public boolean isUpgradable() {
        // All four must hold. agentIsThisDevice restricts upgrades to sessions whose registered
        // agent is a devagent.
        return isDocked() &&
                isCapabilityAllowed(ExternalAgentCapability.firmware_upgrade) &&
                agentIsThisDevice() &&
                stateMachine.firmwareUpgrade.isFirmwareUpgradeable();
    }

    public boolean isUpgradeInProgress() {
        return stateMachine.firmwareUpgrade.isUpgradeInProgress();
    }

    public boolean isRestartable() {
        return isDocked() && stateMachine.restart.isRestartable();
    }

    /**
     * A mutual-auth key failure error with at least two arguments takes precedence: argument 0 is
     * the description and argument 1 the fingerprint. Otherwise the configured shareable key is
     * used. If neither exists, both values passed to the controller are null, and nothing happens
     * when no controller is attached.
     */
    void updateAdvertisedShareableKeyDescription() {
        String keyDescription = null;
        String keyFingerprint = null;
        // Fields are copied to locals so each is read once during the checks below.
        ErrorAdto error = this.error;
        if (error != null && error.isMutualAuthKeyFailure() && error.errorArgs != null && error.errorArgs.length >= 2) {
            keyDescription = error.errorArgs[0];
            keyFingerprint = error.errorArgs[1];
        }
        if (keyDescription == null) {
            DeviceConfigurationSummary config = configuration;
            if (config != null) {
                KeyAdto key = config.shareableKey;
                if (key != null) {
                    keyDescription = key.description;
                    keyFingerprint = key.fingerprint;
                }
            }
        }
        DeviceController dc = controller;
        if (dc != null) {
            dc.setAdvertisedShareableKey(keyDescription, keyFingerprint);
        }
    }

    public DeviceStatusControlLock getDeviceStatusControlLock() {
        return stateMachine.lock.getDeviceStatusControlLock();
    }

    /**
     * Both steps run together in one executed task, so the kick sees the return-to-base trigger
     * already recorded.
     */
    void requestReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate) {
        execute("return-to-base", () -> {
            stateMachine.configuration.triggerReturnToBase(touchAssignAutoReturn, unassign, unallocate);
            stateMachine.kick("return to base");
        });
    }

    public void requestSetShareableKey(Key key) {
        execute("set-shareable-key", () -> stateMachine.configuration.requestSetShareableKey(key));
    }

    public void requestSetShortId(String shortId) {
        execute("set-short-id", () -> stateMachine.configuration.requestSetShortId(shortId));
    }

    /**
     * The controller check happens inside the task, when it runs. Without a controller the
     * assignment is released instead of being handed to the configuration sub-machine.
     */
    void assignDeviceRequested(PendingOperatorAssignment assignment) {
        execute("assign-device-requested", () -> {
            if (controller != null) {
                stateMachine.configuration.assignDeviceRequested(assignment);
            } else {
                assignment.release();
            }
        });
    }

    void preAssigned() {
        execute("kick-pre-assigned", () -> stateMachine.kick("pre-assigned"));
    }

    void prioritiseDownload(DownloadImpl download) {
        execute("prioritise-download", () -> stateMachine.downloads.prioritiseDownloadRequested(download));
    }

    void cancelDownload(DownloadImpl download, AuditSession auditSession) {
        execute("cancel-download", () -> stateMachine.downloads.cancelDownloadRequested(download, auditSession));
    }

    void cancelDownloads(AuditSession auditSession) {
        execute("cancel-downloads", () -> stateMachine.downloads.cancelDownloadsRequested(auditSession));
    }

    void retryDownloads() {
        execute("retry-downloads", () -> stateMachine.downloads.retryDownloadsRequested(false));
    }

    void abandonFailedDownloads() {
        // The method reference evaluates stateMachine.downloads when abandonFailedDownloads is
        // called, not when the task runs.
        execute("abandon-failed-downloads", stateMachine.downloads::abandonFailedDownloadsRequested);
    }

    void factoryResetRequested(boolean eSimDeletionRequired) {
        execute("factory-reset-request", () -> stateMachine.factoryReset.factoryResetRequested(eSimDeletionRequired));
    }

    void requestScheduledMaintenance() {
        execute("scheduled-device-maintenance", () -> stateMachine.kick("check scheduled device maintenance"));
    }

    void serviceRequiredChanged() {
        execute("service-required-changed", () -> stateMachine.kick("service required changed"));
    }

    void requestFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, Runnable requested, AuditSession auditSession) {
        execute("request-firmware-upgrade", () -> stateMachine.firmwareUpgrade.requestFirmwareUpgrade(
                img, forceImmediateUpgrade, requested, auditSession));
    }

    void restartRequested() {
        execute("restart-request", stateMachine.restart::restartRequested);
    }

    /**
     * Unlike its neighbours, this sends directly rather than through execute, and it needs a
     * non-null controller, whose did is used in the Assign command. A non-null response makes the
     * empty metadata the predicted value; a null response logs a warning and sets a temporary
     * Error session status.
     */
    void resetVehicleConfiguration() {
        ExternalAgentDeviceMetadataAdto metadata = new ExternalAgentDeviceMetadataAdto();
        String did = controller.getDid();
        stateMachine.sendCommand(ExternalAgentCommandAdto.Assign(did, metadata, false), false, new ExternalAgentStateMachine.CommandResponseHandler() {
            @Override public void handleResponse(ExternalAgentCommandResponseAdto response) {
                if (response != null) {
                    setPredictedMetadata(metadata);
                } else {
                    LOG.warn("DEV %s assignment to %s failed", controller.getDid(), ExternalAgentDeviceController.this.metadata.operator);
                    stateMachine.setTempStatus(DeviceStatus.Session.Error);
                }
            }
        });
    }

    void initiateFirmwareUpgradeRequest() {
        execute("initiate-upgrade", stateMachine.firmwareUpgrade::initiateFirmwareUpgradeRequest);
    }

    void boardOptionsConfigure(BoardOptions boardOptions) {
        execute("set-board-options", () -> stateMachine.configuration.requestConfigureBoardOptions(boardOptions));
    }

    void remoteControlToggleRecording(boolean start, AuditSession auditSession) {
        execute("control-recording", () -> stateMachine.remoteControl.requestToggleRecording(start, auditSession));
    }

    void shareableKeyDeleted() {
        forceDeviceToReconnect();
    }

    /**
     * Only the session is torn down here; the state is updated when the session's removal or a new
     * report arrives.
     */
    void forceDeviceToReconnect() {
        execute("force-reconnect", () -> {
            if (agentSession != null) agentSession.tearDown();
        });
    }

    /**
     * Bypasses the state machine and sends a WsStreamConnect command straight on the current
     * session, passing the command's result to the consumer. Without a session the consumer
     * receives ABANDONED at once.
     */
    @Override
    public void initiateStream(String url, int timeoutSecs, String camera, String mic, Consumer<ExternalAgentCommand.Result> resultConsumer) {
        ExternalAgentSession session = agentSession;
        if (session != null) {
            ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.WsStreamConnect(did, url, timeoutSecs, camera, mic);
            LOG.info("Initiating stream with command %s", cmd);
            session.sendCommand(new ExternalAgentCommand(this, cmd) {
                @Override public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                    resultConsumer.accept(result);
                }
            });
        } else {
            LOG.info("Cannot initiate stream - no session");
            resultConsumer.accept(ExternalAgentCommand.Result.ABANDONED);
        }
    }

    /**
     * A new initiator wraps this controller on every call.
     */
    public WebRtcStreamInitiator getWebRtcStreamInitiator() {
        return new ExternalAgentWebRtcInitiator(this);
    }

    /**
     * A live view of the map's values, so later updates to the files show through it.
     */
    Collection<ExternalAgentFileAdto> getFiles() {
        return files.values();
    }

    /**
     * The following accessors expose flags read by the state machine's idle handling; setIdleSent
     * only ever sets true, and updateStatusFromAgent clears it.
     */
    boolean getSuppressIdle() {
        return suppressIdle;
    }

    boolean getIdleSent() {
        return idleSent;
    }

    void setIdleSent() {
        idleSent = true;
    }

    /**
     * Once a configuration exists it wins even if its assignment or operator is missing, in which
     * case null is returned rather than falling back to metadata.operator.
     */
    DeviceOperatorMetadata getAgentAssignedOperator() {
        if (configuration != null) {
            return configuration.assignment != null && configuration.assignment.operator != null
                ? new DeviceOperatorMetadata(configuration.assignment.operator.name, configuration.assignment.operator.displayName)
                : null;
        }
        return metadata == null ? null : metadata.operator;
    }

    String getAgentAllocatedOperatorName() {
        // Both values come from the configuration's opaque metadata and are null before any
        // configuration arrives.
        if (getConfigMetadata() != null) return getConfigMetadata().alloc;
        return null;
    }

    Instant getAgentAssignmentTime() {
        if (getConfigMetadata() != null) return getConfigMetadata().asts;
        return null;
    }

    /**
     * Same precedence as getAgentAssignedOperator: with a configuration present, metadata.reassign
     * is ignored; a null flag counts as false.
     */
    boolean getAgentAutoReassign() {
        if (configuration != null) {
            return configuration.assignment != null && configuration.assignment.autoReassignEnabled != null &&
                    configuration.assignment.autoReassignEnabled;
        }
        return metadata != null && metadata.reassign != null && metadata.reassign;
    }

    /**
     * The opaque metadata carries fields such as alloc, asts and dopm that the methods here read.
     */
    public DeviceConfigurationMetadata getConfigMetadata() {
        if (configuration != null) return configuration.opaque;
        return null;
    }

    public AgentDeviceType getDeviceType() {
        return deviceType;
    }

    ExternalAgentDeviceStatus getAgentStatus() {
        return status;
    }

    ErrorAdto getError() {
        return error;
    }

    public ExternalAgentDeviceLocationAdto getLocation() {
        return location;
    }

    public JsonObject getBlePairings() {
        return blePairings;
    }

    public JsonObject getBluetoothPairings() {
        return bluetoothPairings;
    }

    /**
     * Docked unless disconnected or the location explicitly says docked is false. A null location
     * or a null docked flag counts as docked; for example a CONNECTED device with no location
     * report is docked.
     */
    @Override
    public boolean isDocked() {
        ExternalAgentDeviceStatus localStatus = status;
        ExternalAgentDeviceLocationAdto localLocation = location;
        return
            localStatus != ExternalAgentDeviceStatus.DISCONNECTED &&
            (localLocation == null || !Boolean.FALSE.equals(localLocation.docked));
    }

    /**
     * True only when the last location report includes a wifi block.
     */
    public boolean isConnectedOverWifi() {
        return location != null && location.wifi != null;
    }

    /**
     * The cached state is pushed synchronously, but the update batch opened here is only closed
     * inside the executed task, after downloads are told of the controller and the state machine
     * is kicked. The controller's listeners therefore see the replay and the first kick as one
     * batch.
     */
    void attachController(DeviceController controller) {
        this.controller = controller;
        DeviceUpdateBatch updateBatch = controller.startUpdateBatch();
        setHardwareAndCapabilitiesInController();
        setFirmwareInDeviceController();
        controller.setBatteryStatus(batteryStatus);
        controller.setCurrentGeoFix(GeoFixEntryAdto.fromExternalAgent(geoFix), false);
        updateAdvertisedShareableKeyDescription();
        // GSM and roaming data are only replayed if they were reported before attachment; roaming
        // data also needs canUpdate to agree.
        if (gsmStatus != null) {
            controller.setGsmStatus(gsmStatus.getActiveIccid(), gsmStatus.imei1, gsmStatus.imei2,
                gsmStatus.eSimInfo == null ? null : gsmStatus.eSimInfo,
                getActiveSim(gsmStatus, did));
        }
        if (roamingInfo != null && roamingInfo.canUpdate()) {
            controller.updateAssignmentConfigurationFromRoaming(roamingInfo.assignedOperatorId,
                    roamingInfo.deviceProfileId, roamingInfo.wifiProfileId, roamingInfo.defaultOwnerId, roamingInfo.vehicleNetworkProfileId,
                    roamingInfo.vehicleConfigChangeTime);
        }
        // Only a raised escalation is replayed; a new controller is assumed not escalated.
        if (escalationEvaluator.isEscalated()) {
            controller.escalationStateChanged(true);
        }

        execute("attach-controller", () -> {
            // try-with-resources closes the batch even if the kick throws.
            try (DeviceUpdateBatch batch = updateBatch) {
                stateMachine.downloads.attachedController();
                stateMachine.kick("device attached");
            }
        });
    }

    /**
     * Joins the hardware IDs and the displayable GPS ID with a space, for example "A1" and "G2"
     * give "A1 G2". Either one alone is returned as is, and null when neither is known.
     */
    private String getHardwareIdsAndGps() {
        String hwIds = hardware == null ? null : hardware.hardwareIds;
        String gpsId = firmware == null ? null : GpsFirmwareUtil.getDisplayableGpsId(firmware.gps);
        if (hwIds != null && gpsId != null) {
            return hwIds + " " + gpsId;
        } else if (hwIds != null) {
            return hwIds;
        } else {
            return gpsId;
        }
    }

    /**
     * Requires hardware to be non-null. Returns the MAC of the first interface whose type matches
     * WIFI ignoring case, or an empty string when there are no interfaces or no such interface.
     */
    private String getWifiMacAddress() {
        if (hardware.interfaces == null || hardware.interfaces.isEmpty()) {
            return "";
        } else {
            return hardware.interfaces.stream()
                    .filter(anInterface -> StringUtil.areEqualIgnoringCase(anInterface.type, HardwareInterfaceAdto.HardwareInterfaceTypes.WIFI.name()))
                    .findFirst()
                    .map(anInterface -> anInterface.mac)
                    .orElse("");
        }
    }

    /**
     * Chooses the capability class from the agent-reported device type. agentCaps is null without
     * a session. The default branch reads the controller's audit device type, so it needs a
     * controller attached.
     */
    private BaseAgentDeviceCapabilities createDeviceCapabilities() {
        ExternalAgentSession session = agentSession;
        ExternalAgentCapability[] agentCaps = session == null ? null : session.getCapabilities();
        BaseAgentDeviceCapabilities capabilities;
        switch (deviceType) {
            case pss:
                capabilities = new Pss2DeviceCapabilities(hardware, deviceCapabilities, agentCaps);
                break;
            case pss3:
                capabilities = new Pss3DeviceCapabilities(agentCaps);
                break;
            case pss4:
                capabilities = new Pss4DeviceCapabilities(hardware, firmware, agentCaps);
                break;
            case v700:
                capabilities = new V700DeviceCapabilities(agentCaps, deviceCapabilities);
                break;
            case m500:
                capabilities = new M500DeviceCapabilities(agentCaps, deviceCapabilities);
                break;
            case m500e:
                capabilities = new M500EDeviceCapabilities(agentCaps, deviceCapabilities);
                break;
            case svx:
                capabilities = new SvxDeviceCapabilities(agentCaps, deviceCapabilities);
                break;
            default:
                capabilities = new GenericAgentDeviceCapabilities(controller.getAuditDeviceType(), agentCaps);
                break;
        }
        return capabilities;
    }

    /**
     * Needs a controller. The reference comparison means an unchanged firmware object is not sent
     * twice, while any newly received object is sent even if its contents are equal.
     */
    void setFirmwareInDeviceController() {
        if (firmware != null && reportedFirmware != firmware) {
            controller.setFirmwareInfo(firmware.svnUrlTail,
                    firmware.imgUuid, AdditionalFirmwareAdto.create(firmware),
                    firmware.upgradeSwCaps, firmware.upgradeRequiredSwCaps);
            reportedFirmware = firmware;
        }
    }

    /**
     * A null array gives null and an empty array an empty list. Cards missing csd or cid are
     * skipped, while a null cmd56 is passed through.
     */
    private List<DeviceController.StorageInfo> mkStorageInfo(SdCardIdAdto[] sdCardIds) {
        if (sdCardIds == null) return null;
        ArrayList<DeviceController.StorageInfo> storageInfo = new ArrayList<>();
        for (SdCardIdAdto card : sdCardIds) {
            if (card.csd != null && card.cid != null) {
                storageInfo.add(new SdCardId(card.csd, card.cid, card.cmd56));
            }
        }
        return storageInfo;
    }

    /**
     * An empty hardware revision reported by the agent is passed on to the controller as "generic_agent".
     */
    void setHardwareAndCapabilitiesInController() {
        // A null hardwareRevision skips setHardwareInfo entirely, though the external ID,
        // firmware, storage and capabilities are still pushed below.
        if (hardware != null) {
            if (hardware.hardwareRevision != null) {
                controller.setHardwareInfo(StringUtil.defaultIfEmpty(hardware.hardwareRevision, "generic_agent"), deviceType,
                    getHardwareIdsAndGps(),
                    hardware.chassisType, hardware.batteryId,
                    configuration == null ? null : configuration.boardOptions,
                    firmware == null ? null : firmware.upgradeExtraHwRevs,
                    getWifiMacAddress());
            }
            controller.setExternalId(hardware.externalId);
        }
        // Firmware is pushed even when no hardware has been reported, and capabilities are always
        // recomputed last, after hardware and firmware are in place.
        setFirmwareInDeviceController();
        if (hardware != null) {
            controller.setStorageInfo(mkStorageInfo(hardware.sdCardIds));
        }
        controller.setCapabilities(createDeviceCapabilities());
    }

    /**
     * The pending assignment is cleared and a raised escalation is withdrawn before the reference
     * is dropped; calling again with no controller does nothing.
     */
    void detachController() {
        if (controller != null) {
            stateMachine.configuration.clearPendingAssignment();
            if (this.isEscalated()) {
                controller.escalationStateChanged(false);
            }
            controller = null;
        }
    }

    /**
     * Removing the active session also tears down every ignored session. Removing any other
     * session just takes it out of the ignored set.
     */
    void removeAgentSession(ExternalAgentSession oldAgentSession) {
        if (oldAgentSession == agentSession) {
            agentSession = null;
            if (ignoredAgentSessions != null) {
                // Clear the field before tearing the ignored sessions down
                Set<ExternalAgentSession> restartSessions = ignoredAgentSessions;
                ignoredAgentSessions = null;
                for (ExternalAgentSession session : restartSessions) {
                    LOG.info("DEV %s: tearing down ignored session %s", did, session.getAgentId());
                    session.tearDown();
                }
            }
        } else {
            // The set goes back to null once empty, keeping the rule that null means no ignored
            // sessions.
            if (ignoredAgentSessions != null && ignoredAgentSessions.remove(oldAgentSession)) {
                if (ignoredAgentSessions.isEmpty()) ignoredAgentSessions = null;
            }
        }
    }

    boolean isCurrentAgentSession(ExternalAgentSession agentSession) {
        return this.agentSession == agentSession;
    }

    /**
     * Returns true if the given session is or becomes the active one. Example: with session A
     * active and B not better, B joins the ignored set and false is returned; if B is better, A
     * moves into the ignored set and B becomes active.
     */
    boolean maybeSetAgentSession(ExternalAgentSession newAgentSession, ExternalAgentDeviceAdto agentDevice) {
        if (newAgentSession == agentSession) return true;
        if (agentSession != null && !isBetterSession(newAgentSession, agentDevice)) {
            LOG.info("DEV %s: ignoring session %s", did, newAgentSession.getAgentId());
            if (ignoredAgentSessions == null) ignoredAgentSessions = new HashSet<>(2);
            ignoredAgentSessions.add(newAgentSession);
            return false;
        }
        if (agentSession != null) {
            if (ignoredAgentSessions == null) ignoredAgentSessions = new HashSet<>(2);
            ignoredAgentSessions.add(agentSession);
        }
        agentSession = newAgentSession;
        return true;
    }

    /**
     * Only called with an active session. The same agent ID always wins, as a reconnect of the
     * same agent. While this device is docked per the local state, the existing session is kept.
     * When the new report explicitly says undocked, only a companion app replacing a non-companion
     * session wins; otherwise the newcomer wins.
     */
    private boolean isBetterSession(ExternalAgentSession newAgentSession, ExternalAgentDeviceAdto newAgentDevice) {
        if (newAgentSession.getAgentId().equals(agentSession.getAgentId())) return true;
        if (isDocked()) return false;
        if (newAgentDevice.location != null && Boolean.FALSE.equals(newAgentDevice.location.docked)) {
            return newAgentSession.isCompanionApp() && !agentSession.isCompanionApp();
        }
        return true;
    }

    /**
     * With incremental false the report is a full snapshot: each field is replaced, even by null,
     * and a kick is forced. With incremental true, null fields mean unchanged. kick requests a
     * normal state-machine kick; silentKick covers changes that need only a quieter one.
     */
    void updateStatusFromAgent(ExternalAgentDeviceAdto adto, ClientSecurityInfo clientSecurityInfo, boolean incremental) {
        boolean connectedTransition = false;

        // Batch the updates below so the controller's listeners see them together
        DeviceUpdateBatch updateBatch = controller == null ? null : controller.startUpdateBatch();
        try {
            // A full report always kicks, so the state machine re-evaluates everything after a
            // fresh agent connection.
            boolean kick = !incremental;
            boolean silentKick = false;
            if (adto.type != null && adto.type != deviceType) {
                deviceType = adto.type;
                kick = true;
            }
            // An error change alone also counts, even with the same status. Entering CONNECTED
            // from any other status marks a connected transition.
            if (adto.status != null && (this.status != adto.status || !ObjectUtil.areEqual(this.error, adto.error))) {
                if (this.status != ExternalAgentDeviceStatus.CONNECTED && adto.status == ExternalAgentDeviceStatus.CONNECTED) {
                    connectedTransition = true;
                }
                this.status = adto.status;
                this.error = adto.error;
                kick = true;
            }
            // Every roaming report is stored, but only a change of roamingMode, or the first
            // report, triggers a kick.
            if (adto.roamingInfo != null) {
                if (roamingInfo == null || adto.roamingInfo.roamingMode != roamingInfo.roamingMode) {
                    kick = true;
                }
                roamingInfo = adto.roamingInfo;
            }
            // Becoming docked, or a change in dockingCount between two reports, counts as a
            // connected transition; for example dockingCount going from 4 to 5 does. A kick is
            // only requested when areSameLocation says the place differs, though the new location
            // is stored either way.
            if ((adto.location != null && !adto.location.equals(location)) || !incremental) {
                if ((location == null || !location.isDocked()) &&
                        (adto.location != null && adto.location.isDocked())) {
                    connectedTransition = true;
                } else if (location != null && adto.location != null) {
                    if (!ObjectUtil.areEqual(location.dockingCount, adto.location.dockingCount)) {
                        connectedTransition = true;
                    }
                }
                if (!ExternalAgentDeviceLocationAdto.areSameLocation(adto.location, location)) {
                    kick = true;
                }
                this.location = adto.location;
            }
            // Example: reenumerated at time t, a transition at t plus 10 seconds is dropped, one
            // at t plus 30 seconds is kept. Either way the timestamp is consumed, so only the
            // first transition after reenumeration is checked.
            if (connectedTransition && reenumeratedTime != null) {
                long now = System.currentTimeMillis();
                if (now >= reenumeratedTime && now < reenumeratedTime + REENUMERATION_RECONNECT_BLACKOUT_MS) {
                    connectedTransition = false; // Ignore a reconnection within the blackout after reenumeration
                }
                reenumeratedTime = null;
            }
            // On a full report the metadata is replaced even if equal, and a kick is requested.
            if ((adto.metadata != null && !adto.metadata.equals(metadata)) || !incremental) {
                this.metadata = adto.metadata;
                kick = true;
            }
            // Once a configuration exists, incremental configurations are logged and ignored; only
            // full reports, or the first configuration ever received, replace it. A full report
            // passes its configuration, possibly null, to DeviceConfigurationSummary.from.
            if (adto.configuration != null && this.configuration != null && incremental) {
                LOG.info("DEV %s ignoring incremental configuration %s", did, adto.configuration.toString());
            } else if (adto.configuration != null || !incremental) {
                this.configuration = DeviceConfigurationSummary.from(adto.configuration);
            }
            // Clearing before the merge below means a full report rebuilds the file list from its
            // own discovered files only.
            if ((!incremental) || adto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                files.clear();
            }
            // A file already known under the same deviceFile is replaced by the new entry.
            if (adto.discoveredFiles != null && !adto.discoveredFiles.isEmpty()) {
                for (ExternalAgentFileAdto file : adto.discoveredFiles) {
                    files.put(file.deviceFile, file);
                }
                kick = true;
            }
            if (adto.deletedFiles != null && !adto.deletedFiles.isEmpty()) {
                // removeAll returns true only if at least one listed file was present, so deleting
                // unknown files causes no kick.
                if (files.keySet().removeAll(adto.deletedFiles)) {
                    kick = true;
                }
            }
            // A full report or newly discovered files re-arm idle signalling.
            if (idleSent && (!incremental || (adto.discoveredFiles != null && !adto.discoveredFiles.isEmpty()))) {
                idleSent = false;
            }
            // A full report without the flag resets it to false; only an actual change of value
            // kicks.
            if ((adto.suppressIdle != null && this.suppressIdle != adto.suppressIdle) || !incremental) {
                boolean newValue = adto.suppressIdle != null && adto.suppressIdle;
                if (newValue != suppressIdle) {
                    suppressIdle = newValue;
                    kick = true;
                }
            }
            // A disconnected device loses its battery status. Otherwise a new status is stored
            // whenever it differs, but a kick is only requested when it is not equivalent per
            // BatteryStatus.areEquivalent.
            if (adto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                if (batteryStatus != null) {
                    setBatteryStatus(null);
                }
            } else if (adto.batteryStatus != null && !ObjectUtil.areEqual(adto.batteryStatus, batteryStatus)) {
                if (!BatteryStatus.areEquivalent(adto.batteryStatus, batteryStatus)) kick = true;
                setBatteryStatus(adto.batteryStatus);
            }
            // A report with the same upgrade state only asks for a silent kick; a new state, or a
            // full report where either side is null, asks for a normal kick.
            if (adto.upgradeStatus != null || !incremental) {
                if (adto.upgradeStatus != null &&
                    upgradeStatus != null &&
                    upgradeStatus.getState() == adto.upgradeStatus.getState()) {
                    silentKick = true;
                } else {
                    kick = true;
                }
                upgradeStatus = adto.upgradeStatus;
            }
            // Firmware is only stored here; it reaches the controller later through
            // setFirmwareInDeviceController, called on attach or when the hardware changes.
            if (adto.firmware != null) {
                setFirmware(adto.firmware);
            }
            if ((adto.fipsStatus != null || !incremental) && setFipsStatus(adto.fipsStatus)) {
                kick = true;
            }
            // Cameras and microphones are stored without requesting a kick.
            if ((adto.cameras != null || !incremental) && !ObjectUtil.areEqual(cameras, adto.cameras)) {
                cameras = adto.cameras;
            }
            if ((adto.mics != null || !incremental) && !ObjectUtil.areEqual(mics, adto.mics)) {
                mics = adto.mics;
            }
            if ((adto.recording != null || !incremental) && setRecordingStatus(adto.recording)) {
                kick = true;
            }
            // Stream states are enum values compared by identity; when either changed, the
            // controller is told once after both are stored.
            if (adto.wsStream != null || adto.webRtcStream != null || !incremental) {
                boolean updated = false;
                if (this.wsStream != adto.wsStream) {
                    this.wsStream = adto.wsStream;
                    updated = true;
                }
                if (this.webRtcStream != adto.webRtcStream) {
                    this.webRtcStream = adto.webRtcStream;
                    updated = true;
                }
                if (updated && controller != null) {
                    controller.getStreamAvailability();
                    controller.deviceStatusChanged();
                }
            }
            if (adto.geoLocation != null || !incremental) {
                setGeoFix(adto.geoLocation);
            }
            if ((adto.gpioStatus != null || !incremental) && !ObjectUtil.areEqual(gpioStatus, adto.gpioStatus)) {
                gpioStatus = adto.gpioStatus;
                kick = true;
            }
            // Pairing data is only kept while the configuration's dopm flag is true; otherwise
            // both pairing fields are cleared on every report.
            if (deviceReportsOperatorPairingMutexHeld()) {
                if (adto.blePairings != null || !incremental) {
                    this.blePairings = adto.blePairings;
                    if (this.blePairings != null) {
                        kick = true;
                    }
                }

                if (adto.bluetoothPairings != null || !incremental) {
                    this.bluetoothPairings = adto.bluetoothPairings;
                    if (this.bluetoothPairings != null) {
                        kick = true;
                    }
                }
            } else {
                this.blePairings = null;
                this.bluetoothPairings = null;
            }
            // On disconnect the external ID is cleared on the stored hardware object itself as
            // well as in the controller.
            if (adto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                if (hardware != null && hardware.externalId != null) {
                    hardware.externalId = null;
                    if (controller != null) {
                        controller.clearExternalId();
                    }
                }
            } else if (adto.hardware != null || adto.deviceCapabilities != null || !incremental) {
                // Set when the reported device capabilities differ from the stored set; it matters
                // only if the hardware is unchanged, since setHardwareAndCapabilitiesInController
                // also recomputes capabilities.
                boolean needsCapabilitiesUpdated = false;

                if (adto.deviceCapabilities != null) {
                    EnumSet<DeviceCapability> newCaps = DeviceCapability.toEnumSet(adto.deviceCapabilities);
                    if (!newCaps.equals(deviceCapabilities)) {
                        deviceCapabilities = newCaps;
                        needsCapabilitiesUpdated = true;
                    }
                }

                if ((adto.hardware != null || !incremental) && !ObjectUtil.areEqual(hardware, adto.hardware)) {
                    this.hardware = adto.hardware;
                    // New hardware may carry a different batteryId, which can add or remove the
                    // bad-battery fault.
                    if (updateBatteryErrorIfRequired()) kick = true;
                    if (controller != null) {
                        setHardwareAndCapabilitiesInController();
                    }

                } else if (needsCapabilitiesUpdated && controller != null) {
                    controller.setCapabilities(createDeviceCapabilities());
                }
            }

            // A full report without selfTest sets it to null and rebuilds the combined results if
            // it was set before.
            if (adto.selfTest != null || !incremental) {
                SelfTestErrorsAdto newValue = adto.selfTest;
                if (!ObjectUtil.areEqual(adto.selfTest, selfTest)) {
                    selfTest = newValue;
                    updateSelfTestResults();
                    kick = true;
                }
            }

            // Both size and count must be present for the push state to be updated; a full report
            // without push status resets the push sub-machine.
            if (adto.pushUploadStatus != null) {
                if (adto.pushUploadStatus.videosAwaitingUploadSize != null && adto.pushUploadStatus.videosAwaitingUploadCount != null) {
                    if (stateMachine.filePush.updateDeviceStatus(adto.pushUploadStatus.videosAwaitingUploadSize, adto.pushUploadStatus.videosAwaitingUploadCount)) {
                        kick = true;
                    }
                }
            } else if (!incremental) {
                stateMachine.filePush.reset();
            }

            // The controller receives every GSM report, but only a new, changed, non-null eSimInfo
            // triggers a kick.
            if (adto.gsmStatus != null) {
                if (controller != null) {
                    controller.setGsmStatus(adto.gsmStatus.getActiveIccid(), adto.gsmStatus.imei1, adto.gsmStatus.imei2,
                        adto.gsmStatus.eSimInfo == null ? null : adto.gsmStatus.eSimInfo,
                        getActiveSim(adto.gsmStatus, adto.did));
                }
                if (adto.gsmStatus.eSimInfo != null && (gsmStatus == null || !ObjectUtil.areEqual(adto.gsmStatus.eSimInfo, gsmStatus.eSimInfo)))
                    kick = true;
                gsmStatus = adto.gsmStatus;
            }

            // The controller is only told when the evaluator reports that the escalation state
            // changed.
            if (adto.events != null && escalationEvaluator.updatedEventList(adto.events) && controller != null) {
                controller.escalationStateChanged(escalationEvaluator.isEscalated());
            }

            if (adto.security != null) {
                // |= keeps any kick already requested by earlier fields.
                kick |= securityEvaluator.updateClientToServer(adto.security);
            }

            if (clientSecurityInfo != null) {
                this.clientSecurityInfo = clientSecurityInfo;
                kick |= securityEvaluator.updateServerToClient(clientSecurityInfo.certificateValidateResult(), clientSecurityInfo.priv());
            }

            // On a full report the state machine is told of the new agent connection before any
            // connected transition, and both come before the kick below.
            if (!incremental) {
                stateMachine.newAgentConnection();
            }
            if (connectedTransition) {
                stateMachine.connected();
            }
            // Without a controller no kick is sent. The second argument is true only when the kick
            // is silent.
            if (controller != null && (kick || silentKick)) {
                stateMachine.kick("status update", !kick);
            }
        } finally {
            // The batch is closed even if an update throws, so the controller's listeners are not
            // left waiting.
            if (updateBatch != null) updateBatch.close();
        }
    }

    /**
     * Maps hardware.batteryId to a bad-battery code and keeps only DB or BB. Returns true when the
     * derived fault differs from the stored one, after rebuilding the combined self-test results.
     */
    private boolean updateBatteryErrorIfRequired() {
        DeviceSelfDiagnosedErrorAdto localBatteryError = Optional.ofNullable(hardware)
                .flatMap(hw -> BatteryStatusEvent.BadBatteryId.mapIdToCode(hw.batteryId))
                .filter(this::shouldBeRecordedAsABatteryFault)
                .map(id -> DeviceSelfDiagnosedErrorAdto.badBattery(id.name()))
                .orElse(null);

        boolean changed = false;
        if (!ObjectUtil.areEqual(localBatteryError, batteryError)) {
            batteryError = localBatteryError;
            changed = true;
            updateSelfTestResults();
        }
        return changed;
    }

    private boolean shouldBeRecordedAsABatteryFault(BatteryStatusEvent.BadBatteryId batteryId) {
        return batteryId.equals(BatteryStatusEvent.BadBatteryId.DB) || batteryId.equals(BatteryStatusEvent.BadBatteryId.BB);
    }

    /**
     * Results are null only when there is neither a self-test report nor a batteryId. Example: no
     * self-test but a batteryId that maps to no fault gives a non-null, empty error array.
     */
    private void updateSelfTestResults() {
        if (selfTest == null && (hardware == null || hardware.batteryId == null)) {
            this.selfTestResults = null;
        } else {
            LinkedList<DeviceSelfDiagnosedErrorAdto> errorList = new LinkedList<>();
            if (selfTest != null && selfTest.errors != null) errorList.addAll(selfTest.errors);
            if (batteryError != null) errorList.add(batteryError);
            selfTestResults = new DeviceSelfDiagnosedErrors(errorList.toArray(new DeviceSelfDiagnosedErrorAdto[errorList.size()]));
        }
    }
    /**
     * An empty self-test object makes the combined results non-null, so the controller sees an
     * empty error list rather than null. Requires a controller.
     */
    void clearDeviceSelfDiagnosedErrorsToUnknown() {
        selfTest = new SelfTestErrorsAdto();
        batteryError = null;
        updateSelfTestResults();
        controller.setDeviceSelfDiagnosedErrors(selfTestResults);
    }

    /**
     * True only when the configuration's opaque dopm flag is present and true.
     */
    boolean deviceReportsOperatorPairingMutexHeld() {
        return configuration != null && configuration.opaque != null && configuration.opaque.dopm != null
                        && configuration.opaque.dopm;
    }

    /**
     * Records that the device pairing database was rejected.
     */
    void setRejectedPairingDatabase() {
        rejectedPairingDatabase = true;
    }

    /**
     * A rejected pairing database suppresses the flag until mergeConfigurationChanges resets
     * rejectedPairingDatabase.
     */
    boolean shouldRecordHasOperatorPairingMutex() {
        return
            deviceReportsOperatorPairingMutexHeld() && !rejectedPairingDatabase;
    }

    /**
     * A null fix is only forwarded while the controller reports the device docked; otherwise the
     * controller keeps its last fix.
     */
    private void setGeoFix(ExternalAgentGeoFixAdto geoFix) {
        if (!ObjectUtil.areEqual(this.geoFix, geoFix)) {
            this.geoFix = geoFix;

            if (controller != null) {
                if (geoFix != null || controller.isDocked()) {
                    controller.setCurrentGeoFix(GeoFixEntryAdto.fromExternalAgent(geoFix), false);
                }
            }
        }
    }

    void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
        if (controller != null) controller.setBatteryStatus(batteryStatus);
    }

    /**
     * Only changes into or out of the recording state count. A change between two non-recording
     * states, or to null from one, is stored but returns false and does not notify the controller.
     */
    boolean setRecordingStatus(DeviceRecordingState recording) {
        if (this.recordingState != recording) {
            boolean interestingChange = (this.recordingState == DeviceRecordingState.recording)
                    != (recording == DeviceRecordingState.recording);
            this.recordingState = recording;
            if (interestingChange && controller != null) controller.deviceStatusChanged();
            return interestingChange;
        } else {
            return false;
        }
    }

    BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    public enum SimStatus {
        EMPTY,
        PHYSICAL,
        ESIM
    }

    /**
     * Null when no GSM status is given; an absent active SIM or one without a type gives EMPTY,
     * the latter with a warning.
     */
    static SimStatus getActiveSim(ExternalAgentGsmStatusAdto gsmStatus, String did) {
        if (gsmStatus != null) {
            ExternalAgentSimAdto activeSim = gsmStatus.getActiveSim();
            if (activeSim == null) return SimStatus.EMPTY;
            if (activeSim.type == null) {
                LOG.warn("DEV %s unknown SIM type", did);
                return SimStatus.EMPTY;
            }
            return switch (activeSim.type) {
                case sim_card -> SimStatus.PHYSICAL;
                case esim -> SimStatus.ESIM;
            };
        }
        return null;
    }

    private void setFirmware(PssFirmwareAdto firmware) {
        this.firmware = firmware;
    }

    PssFirmwareAdto getFirmware() {
        return firmware;
    }

    PssHardwareAdto getHardware() {
        return hardware;
    }

    /**
     * Returns true when the value changed, which updateStatusFromAgent turns into a kick.
     */
    private boolean setFipsStatus(FipsStatusAdto fipsStatus) {
        if (!ObjectUtil.areEqual(this.fipsStatus, fipsStatus)) {
            this.fipsStatus = fipsStatus;
            return true;
        } else {
            return false;
        }
    }

    public FipsStatusAdto getFipsStatus() {
        return fipsStatus;
    }

    List<ExternalAgentGpioStatus> getGpioStatus() {
        return gpioStatus;
    }

    /**
     * The predicted value lasts until a report carries different metadata, which replaces it.
     */
    void setPredictedMetadata(ExternalAgentDeviceMetadataAdto metadata) {
        this.metadata = metadata;
    }

    /**
     * Creates the configuration on first use or merges into it. Pairings are only taken when the
     * changes carry a dopm value, true or false, and pairing data. The status sub-machine is only
     * told when deviceConfigured is true and new pairings were taken.
     */
    void mergeConfigurationChanges(DeviceConfigurationAdto changes, boolean deviceConfigured) {
        if (configuration == null) {
            configuration = DeviceConfigurationSummary.from(changes);
        } else {
            configuration.merge(changes);
        }
        if (changes.boardOptions != null && controller != null) {
            controller.setBoardOptions(configuration.boardOptions);
        }
        if (changes.shortId != null) {
            shortId = changes.shortId;
        }
        JsonObject newBlePairings = null;
        JsonObject newBluetoothPairings = null;
        if (changes.opaque != null && changes.opaque.dopm != null) {
            if (changes.pssxSettings != null && changes.pssxSettings.ble != null && changes.pssxSettings.ble.pairings != null) {
                newBlePairings = changes.pssxSettings.ble.pairings;
                this.blePairings = newBlePairings;
            }
            if (changes.pssxSettings != null && changes.pssxSettings.bluetooth != null && changes.pssxSettings.bluetooth.pairings != null) {
                newBluetoothPairings = changes.pssxSettings.bluetooth.pairings;
                this.bluetoothPairings = newBluetoothPairings;
            }
        }

        if (deviceConfigured) {
            if (newBlePairings != null || newBluetoothPairings != null) {
                stateMachine.status.deviceConfigured(newBlePairings, newBluetoothPairings);
            }
        }

        // Any configuration change clears the rejected-pairing-database flag, whatever it
        // contains.
        rejectedPairingDatabase = false;

        if (changes.wireless != null && changes.wireless.gsm != null && changes.wireless.gsm.eSimProvisioning != null) {
            // Mark the eSIM as provisioning until the agent reports its status
            gsmStatus = new ExternalAgentGsmStatusAdto();
            // This replaces the whole GSM status, so the IMEIs and SIM data stay unknown until the
            // agent reports them again.
            gsmStatus.eSimInfo = new EsimInfoAdto();
            gsmStatus.eSimInfo.state = EsimInfoAdto.EsimState.provisioning;
        }
    }

    /**
     * Mirrors a disconnect report: the session is torn down, battery status and files are dropped,
     * and the kick is optional for callers that kick themselves.
     */
    void deviceDetached(boolean kickStateMachine) {
        if (agentSession != null) agentSession.tearDown();
        status = ExternalAgentDeviceStatus.DISCONNECTED;
        if (batteryStatus != null) setBatteryStatus(null); //A disconnected device shouldn't appear to have a battery status
        files.clear();
        if (kickStateMachine) stateMachine.kick("device detached");
    }

    /**
     * The session is extended and the time recorded, which starts the reconnection blackout in
     * updateStatusFromAgent.
     */
    void reenumerated() {
        if (agentSession != null) agentSession.extendForRenumeration();
        reenumeratedTime = System.currentTimeMillis();
    }

    /**
     * True only when a session exists and its registered agent is of type devagent.
     */
    private boolean agentIsThisDevice() {
        if (agentSession == null) return false;
        ExternalAgentAdto agent = agentSession.getRegisteredAgent();
        return agent != null && agent.agentType == ExternalAgentType.devagent;
    }

    /**
     * Null until a recording state has been reported, so callers can tell unknown from not
     * recording.
     */
    public Boolean isRecording() {
        if (recordingState == null) return null;
        return recordingState == DeviceRecordingState.recording;
    }

    public boolean isWsStreamAvailability() {
        return getStreamAvailability(wsStream);
    }

    public boolean isWebRtcStreamAvailability() {
        return getStreamAvailability(webRtcStream);
    }

    /**
     * Unavailable while the location explicitly says docked. Unlike isDocked, a missing location
     * or docked flag does not count as docked here.
     */
    private boolean getStreamAvailability(DeviceStreamState streamState) {
        if (this.location != null && this.location.docked != null && this.location.docked) {
            return false;
        } else {
            return streamState == DeviceStreamState.available;
        }
    }

    public boolean isEscalated() {
        return escalationEvaluator.isEscalated();
    }

    /**
     * Fans the change out to five sub-machines in this fixed order; it is not wrapped in execute.
     */
    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        stateMachine.status.systemConfigChanged(changed);
        stateMachine.configuration.systemConfigChanged(changed);
        stateMachine.vmaEnroll.systemConfigChanged(changed);
        stateMachine.footageSigning.systemConfigChanged(changed);
        stateMachine.fips.systemConfigChanged(changed);
    }

    public void vdsCvmConnected() {
        stateMachine.vmaClientCert.vdsCvmConnected();
    }

    public void streamingStateChanged() {
        execute("streaming state changed", () -> stateMachine.kick("streaming state changed"));
    }

    /**
     * Without a controller a no-op batch is returned, so callers can use try-with-resources either
     * way.
     */
    public DeviceUpdateBatch startUpdateBatch() {
        DeviceController currentController = controller;
        return currentController != null ? currentController.startUpdateBatch() : () -> { /* Nothing to do */ };
    }

    /**
     * Pending commands on the session end the wait at once with true. If the last kick was idle,
     * the check is re-queued up to five times before reporting true. A non-blocking wait gives up
     * with false once count exceeds 3; otherwise the check is rescheduled.
     */
    public void unitTest_waitForDeviceUpdated(int count, int idleCount, boolean block, Consumer<Boolean> done) {
        if (agentSession != null && agentSession.hasPendingCommands()) {
            LOG.info("unitTest_waitForDeviceUpdated: %s has pending commands", did);
            done.accept(true);
            return;
        }
        if (stateMachine.lastKickIdle) {
            if (idleCount < 5) {
                execute("unit-test-wait1", () -> unitTest_waitForDeviceUpdated(count, idleCount + 1, block, done));
                return;
            }
            LOG.info("unitTest_waitForDeviceUpdated: %s is idle - kick returned false", did);
            done.accept(true);
            return;
        }

        if (!block && count > 3) {
            LOG.info("unitTest_waitForDeviceUpdated: %s not idle - returning anyway", did);
            done.accept(false);
            return;
        }

        LOG.info("unitTest_waitForDeviceUpdated: %s not idle - kick returned true", did);
        schedule("unit-test-wait2",
            () -> unitTest_waitForDeviceUpdated(count + 1, 0, block, done),
            calculateWaitForUpdateTimeMs(count),
            TimeUnit.MILLISECONDS);
    }

    /**
     * Counts 0 to 2 wait 0 ms, 3 to 19 wait 5 ms, and 20 or more wait 200 ms.
     */
    private static int calculateWaitForUpdateTimeMs(int count) {
        if (count < 3) {
            return 0;
        } else if (count < 20) {
            return 5;
        } else {
            return 200;
        }
    }

    public DownloadImpl findDownloadForFile(VideoFile vf) {
        return stateMachine.downloads.findDownloadForVideoFile(vf);
    }

    /**
     * Null unless the configuration, its certificates and the signing certificate are all present.
     */
    public String getSigningCertificateThumbprint() {
        return configuration != null && configuration.certificates != null && configuration.certificates.signing != null
                ? configuration.certificates.signing.thumbprint
                : null;
    }

    public DeviceSelfDiagnosedErrors getSelfTestResults() {
        return selfTestResults;
    }

    /**
     * The command is built on the calling thread, but sent from the executed task through the
     * state machine; the outcome is only logged.
     */
    public void stateCaptureRequested() {
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GetStateCapture(did);
        execute("state-capture-requested", () -> stateMachine.sendCommand(cmd, false, new ExternalAgentStateMachine.CommandResponseHandler() {
            @Override public void handleResponse(ExternalAgentCommandResponseAdto response) {
                if (response == null) {
                    LOG.error("State capture request received null response");
                } else if (response.success) {
                    LOG.info("State capture request received by the agent");
                } else {
                    LOG.error("State capture request failed [%s]", response.error);
                }
            }
        }));
    }

    /**
     * The future fails at once when there is no session or ratf is not allowed. On SUCCESS,
     * missing intervals fail it. ABANDONED, reported when the device disconnects, and any other
     * result also fail it.
     */
    public CompletableFuture<List<RatfIntervalAdto>> getRatfIntervals() {
        CompletableFuture<List<RatfIntervalAdto>> future = new CompletableFuture<>();
        ExternalAgentSession session = getAgentSession();
        if (checkSessionRatfCapable(future)) {
            session.sendCommand(new ExternalAgentCommand(this, ExternalAgentCommandAdto.RatfIntervals(getDid())) {
                @Override
                public void finished(ExternalAgentCommand.Result result, ExternalAgentCommandResponseAdto response) {
                    switch (result) {
                        case SUCCESS -> {
                            if (response.ratf != null && response.ratf.intervals != null) {
                                List<RatfIntervalAdto> intervals = response.ratf.intervals.stream().map(RatfIntervalAdto::new).toList();
                                future.complete(intervals);
                            } else {
                                future.completeExceptionally(new Error("RATF Intervals missing in command response"));
                            }
                        }
                        case ABANDONED -> future.completeExceptionally(new Error("Device disconnected while retrieving RATF Intervals"));
                        default -> future.completeExceptionally(new Error("Error retrieving RATF Intervals"));
                    }
                }
            });
        }
        return future;
    }

    /**
     * On SUCCESS the response must report success and include ratf data, otherwise the future
     * fails; the checks run in that order.
     */
    public CompletableFuture<RatfCommandResponseAdto> ratfCreate(Date start, Date end) {
        CompletableFuture<RatfCommandResponseAdto> future = new CompletableFuture<>();
        ExternalAgentSession session = getAgentSession();
        if (checkSessionRatfCapable(future)) {
            session.sendCommand(new ExternalAgentCommand(this, ExternalAgentCommandAdto.RatfCreate(getDid(), start, end)) {
                @Override
                public void finished(ExternalAgentCommand.Result result, ExternalAgentCommandResponseAdto response) {
                    switch (result) {
                        case SUCCESS:
                            if (!response.success) {
                                future.completeExceptionally(new Error("RATF Create request unsuccessful"));
                            } else if (response.ratf == null) {
                                future.completeExceptionally(new Error("RATF Create response missing in command response"));
                            } else {
                                future.complete(response.ratf);
                            }
                            break;
                        case ABANDONED:
                            future.completeExceptionally(new Error("Device disconnected while requesting RATF create"));
                            break;
                        default:
                            future.completeExceptionally(new Error("Error while requesting RATF create"));
                    }
                }
            });
        }
        return future;
    }

    /**
     * Completes the given future exceptionally and returns false on the first failed check, so
     * callers only send when it returns true.
     */
    private boolean checkSessionRatfCapable(CompletableFuture<?> future) {
        if (agentSession == null) {
            future.completeExceptionally(new Error("Device not connected"));
            return false;
        }
        if (!isCapabilityAllowed(ExternalAgentCapability.ratf)) {
            future.completeExceptionally(new Error("Device does not accept ratf_intervals commands"));
            return false;
        }
        return true;
    }

    /**
     * The update is applied first. When the controller accepts the resulting download status, a
     * kick only follows if the push machine is in an error state. When there is no status or it is
     * not accepted, the state machine is kicked for a state change.
     */
    public void updateFilePushState(Consumer<ExternalAgentFilePushStateMachine> update) {
        update.accept(stateMachine.filePush);
        if (controller != null) {
            DownloadStatus localStatus = stateMachine.filePush.getDownloadStatus();
            if (localStatus != null && controller.getStatus().amendDownloadStatus(localStatus)) {
                if (stateMachine.filePush.getErrorState() != null) stateMachine.kick("download error");
            } else {
                stateMachine.kick("download state change");
            }
        }
    }

    /**
     * Defaults to Full when no roaming information has been reported.
     */
    public DeviceRoamingMode getRoamingMode() {
        if (roamingInfo == null) return DeviceRoamingMode.Full;
        return roamingInfo.roamingMode;
    }

    public List<ExternalAgentDeviceCameraAdto> getCameras() {
        return cameras;
    }
    public List<ExternalAgentDeviceMicrophoneAdto> getMics() { return mics; }

    public EsimInfoAdto getEsimInfo() {
        return gsmStatus != null ? gsmStatus.eSimInfo : null;
    }

    public void unitTest_clearTempStatus() {
        stateMachine.clearTempStatus();
    }

    /**
     * Only the not_activated and not_provisioned states allow provisioning; an unknown or missing
     * eSIM state does not.
     */
    public boolean canProvisionEsim() {
        if (gsmStatus != null && gsmStatus.eSimInfo != null && gsmStatus.eSimInfo.state != null) {
            return switch (gsmStatus.eSimInfo.state) {
                case not_activated, not_provisioned -> true;
                case provisioning, provisioned, unknown -> false;
            };
        } else {
            return false;
        }
    }

    public ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation getSecurityEvaluation() {
        return securityEvaluator.getEvaluation();
    }

    @Override
    public VmaSecurityConfig.VmaSecurityMode getSecurityMode() {
        return securityEvaluator.getSecurityMode();
    }

    /**
     * Builds an incremental report carrying only an events list: one escalation event when
     * escalated, otherwise an empty list. It is applied directly, not through execute.
     */
    public void devHackEscalationState(boolean escalated) {
        LOG.info("Forcing device escalation state: %s", escalated);
        ExternalAgentDeviceAdto adto = new ExternalAgentDeviceAdto();
        adto.did = did;
        adto.events = new ArrayList<>();

        if (escalated) {
            ExternalAgentEventAdto event = new ExternalAgentEventAdto();
            event.id = "id-1";
            event.type = ExternalAgentEventType.escalation;
            event.timestamp = new Date();
            adto.events.add(event);
        }

        updateStatusFromAgent(adto, null, true);
    }

    @Override
    public ClientCertificateValidateResult getClientCertificateValidateResult() {
        // Read once into a local so the null check and the call use the same value.
        ClientSecurityInfo localClientSecurityInfo = clientSecurityInfo;
        if (localClientSecurityInfo == null) return null;
        return localClientSecurityInfo.certificateValidateResult();
    }

    public boolean hasPendingMediaFiles() {
        return stateMachine.downloads.hasPendingMedia();
    }

    public void forceOffloadFiles(String triggeredByUsername) {
        stateMachine.downloads.forceOffload(triggeredByUsername);
    }

    /**
     * Reflects the security sub-machine's trust decision, which also gates isActionPermitted.
     */
    public boolean isTrustedBySecurity() {
        return stateMachine.security.isClientTrusted();
    }
}
