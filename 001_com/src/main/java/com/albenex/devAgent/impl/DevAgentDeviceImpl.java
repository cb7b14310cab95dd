/*
 * Keeps the agent-side model of one device: it runs its mutual-auth handshake, gathers its status
 * changes for the server, and carries out server commands through the device listener.
 * setConfigInfo and the other setters store the latest value, then copy it into a per-device
 * ExternalAgentDeviceDto that the agent batches and sends, but only once computeStatusVisibility
 * allows it. Auth runs as a small state machine: startInitialAuth leaves UNDETERMINED, the agent
 * calls startWork to issue the challenge, and authChallengeResponse settles it, with a timer
 * retrying failures. Commands become ListenerTasks that run one at a time on the agent executor.
 * All shared state is guarded by the agent's monitor, and agentDisconnected resets everything for
 * the next connection.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentCustomStatusHandler;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceChargeStatus;
import com.albenex.devAgent.DevAgentDeviceConfig;
import com.albenex.devAgent.DevAgentDeviceCustomConfig;
import com.albenex.devAgent.DevAgentDeviceCustomInfo;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.DevAgentUpgradeState;
import com.albenex.devAgent.impl.dto.BatteryStatus;
import com.albenex.devAgent.impl.dto.ChargerStatus;
import com.albenex.devAgent.impl.dto.DeviceConfigurationDto;
import com.albenex.devAgent.impl.dto.ErrorDto;
import com.albenex.devAgent.impl.dto.ExternalAgentChallengeResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCommandDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceLocationDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceStatus;
import com.albenex.devAgent.impl.dto.ExternalAgentFileDto;
import com.albenex.devAgent.impl.dto.ExternalAgentFileElementDto;
import com.albenex.devAgent.impl.dto.ExternalAgentFirmwareDto;
import com.albenex.devAgent.impl.dto.ExternalAgentHardwareDto;
import com.albenex.devAgent.impl.dto.ExternalAgentUpgradeStatusDto;
import com.albenex.devAgent.impl.dto.ExternalAgentUpgradeStatusDto.UpgradeState;
import com.albenex.devAgent.impl.dto.KeyDto;
import com.albenex.devAgent.impl.dto.TouchAssignEnable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Instances are package-private and belong to exactly one DevAgentImpl, whose monitor every method
 * locks before touching fields or pendingStatus.
 */
class DevAgentDeviceImpl implements DevAgentDevice {

    /**
     * Key that updateDeviceConfiguration removes from an incoming assignment object and turns into
     * the boolean DevAgentDeviceConfig.touchAssign.
     */
    private static final String TOUCH_ASSIGN_FIELD_NAME = "touchAssign";

    /**
     * First retry delay after a failed mutual auth; authFailed feeds the current delay to
     * DevAgentImpl.getNextTimeoutMs for the next attempt, and authSucceeded and authUnconfigured
     * reset it to this value.
     */
    private static final int RETRY_AUTH_TIMEOUT_INITIAL_MS = 5000;

    /**
     * UNDETERMINED holds from construction until startInitialAuth and again after
     * agentDisconnected; while in it, a key change in setConfigInfo does not start the auth state
     * machine.
     */
    private enum State {
        UNDETERMINED,

        /**
         * Waiting for the agent to let us issue a mutual auth challenge
         */
        AWAIT_CHALLENGE,

        /**
         * Issued challenge.  waiting for response.
         */
        ISSUED_CHALLENGE,

        /**
         * Waiting for configuration to be completed
         */
        CONFIGURING,

        /**
         * Key information is missing; device is not configured
         */
        UNCONFIGURED,

        /**
         * Mutual auth complete; we're connected, good to go
         */
        AUTHENTICATED,

        /**
         * Mutual auth failed
         */
        UNAUTHENTICATED
    }

    /**
     * agent that this device is attached to
     */
    private final DevAgentImpl agent;    

    /**
     * state of this device
     */
    private State state = State.UNDETERMINED;

    /**
     * Delay used when the next auth failure schedules its retry timer.
     */
    private int authRetryTimeoutMs = RETRY_AUTH_TIMEOUT_INITIAL_MS;
    /**
     * Handle of the pending retry; it is cancelled before each restart of the state machine so
     * that at most one retry is outstanding.
     */
    private ScheduledFuture<?> authRetryTimer;

    /**
     * extra class used to handle device-type-specific configuration
     */
    private Class<? extends DevAgentDeviceCustomConfig> extraConfigClass;
    /**
     * Supplies the DTO instance for status reports and diffs the custom status; without one from
     * the setup config, DefaultCustomStatusHandler makes custom status a no-op.
     */
    private DevAgentCustomStatusHandler customStatusHandler;

    /**
     * Becomes true on the first setConfigInfo call; a successful server configuration is fed back
     * through setConfigInfo only once this is set.
     */
    boolean setConfig;
    /**
     * The last values given to setConfigInfo, kept so that a server configuration update can fall
     * back to them for fields it leaves out, and so createDeviceConfiguration can rebuild the
     * reported configuration.
     */
    private String setConfigOpaque;
    private String setAssignmentOpaque;
    private String setPublicKeyOpaque;
    private DevAgentDeviceCustomInfo setCustomStatus;
    private JsonObject setBlePairings;
    /**
     * When true, startAuthStateMachine goes straight to authSucceeded without any key or
     * challenge.
     */
    private boolean skipAuth;

    /**
     * device ID
     */
    String did;
    
    /**
     * mutual auth key info, extracted from setPublicKeyOpaque
     */
    KeyChallengeGenerator challengeGenerator;

    /**
     * Visibility is derived from status and state; the stored field records what the server has
     * already been sent, so moving to a wider level triggers one catch-up copy of the withheld
     * fields.
     */
    private static enum StatusVisibility {
        /**
         * Device is currently hidden from the server
         */
        HIDDEN,

        /**
         * Only public status info is currently visible
         */
        PUBLIC,

        /**
         * Full device status is currently visible to the server
         */
        PRIVATE
    }

    /**
     * Set while within a status update
     */
    private int statusUpdateCount;

    /**
     * device listener to pass off to
     */
    private DevAgentDeviceListener listener;

    /**
     * tasks that need to run on the listener
     */
    private Queue<ListenerTask> listenerTasks = new LinkedList<>();

    /**
     * task currently running
     */
    private ListenerTask runningListenerTask;

    /**
     * current upload request
     */
    DevAgentHttpClient.HttpRequest uploadRequest;
    /**
     * Callback of the UPLOAD command in flight; a newer UPLOAD completes it early, and
     * uploadComplete completes it when the transfer ends.
     */
    private CommandCallback uploadCallback;

    /**
     * status DTO to return
     */
    ExternalAgentDeviceDto pendingStatus;

    /**
     * current status visibility
     */
    private StatusVisibility statusVisibility = StatusVisibility.HIDDEN;

    /**
     * Device type
     */
    private String deviceType;

    /**
     * Device name
     */
    private String name;

    /**
     * Current device status
     */
    private ExternalAgentDeviceStatus status;

    /**
     * Device-specific firmware label
     */
    private String firmwareId;

    /**
     * Device-specific firmware name (directory in subversion)
     */
    private String firmwareName;

    /**
     * Current upgrade state
     */
    private UpgradeState upgradeState = UpgradeState.awaiting_recovery_image;

    /**
     * Current upgrade percent
     */
    private int upgradePercent;

    /**
     * Current hardware config
     */
    private String hardwareRevision;

    /**
     * Current location
     */
    private JsonElement location;

    /**
     * Current device configuration
     */
    private JsonElement configuration;

    /**
     * Current charge status
     */
    private BatteryStatus batteryStatus;

    /**
     * Key to report
     */
    private KeyDto reportKey;

    /**
     * Current error
     */
    private ErrorDto error;

    /**
     * list of files
     */
    private HashMap<String, DevAgentFile> files = new HashMap<>();

    /**
     * Current custom status
     */
    private Object customStatus;

    /**
     * Copies the setup config into fields; the asserts only run with assertions enabled. The
     * device stays hidden from the server until the auth state machine gives it a status.
     */
    public DevAgentDeviceImpl(DevAgentImpl agent, DevAgentDeviceSetupConfig config, DevAgentDeviceListener listener) {
        assert config != null;
        assert listener != null;

        assert config.did != null;
        assert config.deviceType != null;

        this.customStatusHandler = config.customStatusHandler != null ? config.customStatusHandler : new DefaultCustomStatusHandler();
        this.agent = agent;
        this.did = config.did;
        this.deviceType = config.deviceType;
        this.listener = listener;
        this.extraConfigClass = config.extraConfigClass;
        this.firmwareId = config.firmwareId;
        this.firmwareName = config.firmwareName;
        this.hardwareRevision = config.hardwareRevision;
        this.skipAuth = config.skipAuth;
    }
    
    @Override
    public void setConfigInfo(String name, String configOpaque, String assignmentOpaque, String publicKeyOpaque, DevAgentDeviceCustomInfo status, JsonObject blePairings) {
        // Logs whether a custom status was passed, not its content.
        agent.logInfo("setConfigInfo(%s, %s, %s, %s, %s)", name, configOpaque, assignmentOpaque, publicKeyOpaque, status != null);

        // Set before taking the lock; it only gates whether a later server configuration is
        // re-applied here.
        setConfig = true;
        
        // Start keeping track of changes
        synchronized (agent) {
            // One agent batch wraps every change below, so name, pairings and configuration reach
            // the server together; the finally block keeps start and end of the batch paired even
            // if parsing throws.
            agent.startStatusBatch();
            try {
                // Must be computed before setPublicKeyOpaque is overwritten a few lines down, or
                // the comparison would always find the key unchanged.
                boolean keyChanged = !Util.areEqual(publicKeyOpaque, setPublicKeyOpaque);
                
                // Remember opaques
                this.setConfigOpaque = configOpaque;
                this.setAssignmentOpaque = assignmentOpaque;
                this.setPublicKeyOpaque = publicKeyOpaque;
                this.setCustomStatus = status;

                // Detect if name has changed
                name = Util.isEmpty(name) ? did : name;
                // An empty or null name falls back to the device ID, e.g. name "" with did "D1"
                // reports shortId "D1". The name is public, so it can be sent before auth
                // completes.
                if (!Util.areEqual(name, this.name)) {
                    this.name = name;
                    if (startStatusUpdate(false)) {
                        pendingStatus.shortId = name;
                        endStatusUpdate();
                    }
                }

                // Detect if BLE pairings have changed
                if (!Util.areEqual(blePairings, setBlePairings)) {
                    // The new pairings are always stored, but a null value is not written into the
                    // pending DTO; a non-null value goes out as public info.
                    setBlePairings = blePairings;
                    if (blePairings != null && startStatusUpdate(false)) {
                        pendingStatus.blePairings = blePairings;
                        endStatusUpdate();
                    }
                }
                
                // Compile configuration DTO
                DeviceConfigurationDto dto = new DeviceConfigurationDto();
                // Opaque strings are turned into JSON trees with Util.safeConvertOpaqueToTree so
                // they nest in the DTO as structured JSON rather than as strings.
                dto.opaque = Util.safeConvertOpaqueToTree(agent, configOpaque);
                dto.assignment = Util.safeConvertOpaqueToTree(agent, assignmentOpaque);
                
                // If public key changed, we need to reset everything that happens starting with it
                KeyDto shareableKeyInfo = Util.safeParseOpaque(agent, publicKeyOpaque, KeyDto.class);
                // Only a changed key resets the challenge generator. reportKey keeps just the
                // fingerprint and description from the parsed key, and that is all the server sees
                // of it.
                if (keyChanged) {
                    // Setup challenge generator for this key.
                    // It will throw on failure, but we do not want to fail hard;
                    // we just won't be able to reply to a challenge due to invalid key
                    this.challengeGenerator = null;

                    if (shareableKeyInfo != null) {
                        reportKey = new KeyDto();
                        reportKey.fingerprint = shareableKeyInfo.fingerprint;
                        reportKey.description = shareableKeyInfo.description;

                        // A constructor failure leaves challengeGenerator null; the next run of
                        // startAuthStateMachine then takes the authFailed branch, which schedules
                        // a retry instead of blocking configuration.
                        try {
                            this.challengeGenerator = new KeyChallengeGenerator(shareableKeyInfo);
                            agent.logInfo("Decoded public key");
                        } catch (Throwable t) {
                            agent.logError(t, "Failed to decode public key");
                        }
                    } else {
                        this.reportKey = null;
                        this.challengeGenerator = null;
                    }

                    // do NOT start the state machine before the initial auth has been started
                    if (this.state != State.UNDETERMINED) {
                        // Restarting here drops any auth already in progress and re-runs it with
                        // the new key; before startInitialAuth has run, the initial auth will pick
                        // the key up instead.
                        startAuthStateMachine();
                    }
                }
                
                // report the shareable key info
                dto.shareableKey = this.reportKey;

                // The custom status tree is merged over the serialized configuration DTO, so
                // custom fields sit beside opaque, assignment and shareableKey in one object.
                JsonElement newConfig = agent.gson.toJsonTree(dto);
                if (status != null) {
                    Util.merge(newConfig, Util.safeConvertOpaqueToTree(agent, status));
                }

                // Update configuration as needed
                if (!Util.areEqual(configuration, newConfig)) {
                    // Configuration is private info: startStatusUpdate(true) fails until the
                    // device is AUTHENTICATED, and the stored value is then sent with the private
                    // catch-up in startStatusUpdate.
                    configuration = newConfig;
                    if (startStatusUpdate(true)) {
                        pendingStatus.configuration = newConfig;
                        endStatusUpdate();
                    }
                }
            } finally {
                agent.endStatusBatch();
            }
        }
    }

    @Override
    public void setLocation(boolean docked, int dockingCount, String locationOpaque, Long maxUploadBps) {
        // Create location JSON
        ExternalAgentDeviceLocationDto dto = new ExternalAgentDeviceLocationDto();
        dto.docked = docked;
        dto.dockingCount = dockingCount;
        dto.maxUploadSpeed_bps = maxUploadBps;

        // The location JSON is built outside the lock. The docked flag, docking count and upload
        // speed are merged with the opaque location tree, and the result is compared whole with
        // the last one.
        JsonElement newLocation = agent.gson.toJsonTree(dto);
        Util.merge(newLocation, Util.safeConvertOpaqueToTree(agent, locationOpaque));

        // Check for new location
        synchronized (agent) {
            // Location is public, so it is pushed as soon as the device is visible at all.
            if (!Util.areEqual(location, newLocation)) {
                location = newLocation;

                // Push if we can
                if (startStatusUpdate(false)) {
                    pendingStatus.location = newLocation;
                    endStatusUpdate();
                }
            }
        }
    }

    /**
     * The stored customStatus is created lazily by the handler, and the handler alone decides
     * whether anything changed; with the default handler haveFieldsChanged is always false, so
     * nothing happens.
     */
    @Override
    public void setCustomStatus(Object newCustomStatus) {
        synchronized (agent) {
            // The handler may create null here, as the default one does, so customStatus can stay
            // null after this step.
            if (customStatus == null) {
                customStatus = customStatusHandler.createCustomStatus();
            }

            if (customStatusHandler.haveFieldsChanged(customStatus, newCustomStatus)) {
                if (startStatusUpdate(true)) {
                    customStatusHandler.copyStatusToDto(pendingStatus, customStatus, newCustomStatus);
                    endStatusUpdate();
                } else {
                    // With no status update possible, the handler is called with a null target
                    // DTO, so it deals only with the stored and new custom status; what it does
                    // with them is up to the handler.
                    customStatusHandler.copyStatusToDto(null, customStatus,  newCustomStatus);
                }
            }
        }
    }

    /**
     * Only delegates to the agent under its lock; no device state changes here.
     */
    @Override
    public void sendTouchAssign(String rfid) {
        synchronized (agent) {
            agent.sendTouchAssign(did, rfid);
        }
    }

    /**
     * Maps the public upgrade state onto the wire enum; a null state throws NullPointerException
     * at the switch, and any unmapped value throws an Error.
     */
    @Override
    public void setUpgradeStatus(DevAgentUpgradeState state, int percentComplete) {
        final UpgradeState newState;
        switch (state) {
            case READY_TO_UPGRADE:
                newState = UpgradeState.awaiting_recovery_image;
                break;
            case DOWNLOADING:
                newState = UpgradeState.fetching_filesystem_archive;
                break;
            case CHECKING:
                newState = UpgradeState.checking_filesystem_archive;
                break;
            case WRITING:
                newState = UpgradeState.writing_filesystem;
                break;
            case REBOOTING:
                newState = UpgradeState.booting_bootstrap_image;
                break;
            default:
                throw new Error("invalid upgrade state " + state);
        }

        synchronized (agent) {
            // Pushes only on a real change, e.g. repeated DOWNLOADING at 40 is ignored, while
            // DOWNLOADING at 41 updates the pending DTO.
            if ((upgradeState != newState) || (upgradePercent != percentComplete)) {
                upgradeState = newState;
                upgradePercent = percentComplete;
                if (startStatusUpdate(false)) {
                    // The upgrade block is created lazily with the running firmware ID; when the
                    // device has just become visible and firmwareId is set, the catch-up has
                    // already created it.
                    if (pendingStatus.upgradeStatus == null) {
                        pendingStatus.upgradeStatus = new ExternalAgentUpgradeStatusDto();
                        pendingStatus.upgradeStatus.runningImgId = firmwareId;
                    }

                    pendingStatus.upgradeStatus.state = newState;
                    pendingStatus.upgradeStatus.percent = percentComplete;
                    endStatusUpdate();
                }
            }
        }
    }

    @Override
    public void setChargeStatus(DevAgentDeviceChargeStatus chargeStatus) {
        // Built outside the lock; equality goes through Util.areEqual, so an unchanged charge
        // state sends nothing.
        final BatteryStatus newStatus = createBatteryStatus(chargeStatus);

        synchronized (agent) {
            if (!Util.areEqual(batteryStatus, newStatus)) {
                batteryStatus = newStatus;
                if (startStatusUpdate(true)) {
                    pendingStatus.batteryStatus = newStatus;
                    endStatusUpdate();
                }
            }
        }
    }

    /**
     * Null and any value other than CHARGED or CHARGING report ChargerStatus.unknown.
     */
    private BatteryStatus createBatteryStatus(DevAgentDeviceChargeStatus chargeStatus) {
        if (chargeStatus == null) {
            return new BatteryStatus(ChargerStatus.unknown);
        }

        switch (chargeStatus) {
            case CHARGED:
                return new BatteryStatus(ChargerStatus.done);
            case CHARGING:
                return new BatteryStatus(ChargerStatus.charge);
            default:
                return new BatteryStatus(ChargerStatus.unknown);
        }
    }
    
    /**
     * Replaces the whole file set and reports only the difference: a name mapped to the same
     * object as before is silent, a new name or a different object under an old name is reported
     * as discovered, and any old name left over is reported as deleted. Example: old {a, b}, new
     * [a (same object), c] reports c discovered and b deleted.
     */
    @Override
    public void setFiles(List<DevAgentFile> files) {
        synchronized (agent) {
            boolean updating = startStatusUpdate(true);
            
            // The old map is kept aside so entries can be removed from it as they match, leaving
            // only the deleted files.
            HashMap<String, DevAgentFile> oldFiles = this.files;            
            this.files = new HashMap<>();
            
            if (files != null) {
                for (DevAgentFile file : files) {
                    // Files with an empty name are skipped, and for a repeated name within the
                    // list the first entry wins.
                    if (Util.isEmpty(file.name) || this.files.containsKey(file.name)) {
                        continue;
                    }
                    
                    this.files.put(file.name, file);
                    
                    // if the file existed, do nothing.  But if new, send to the server
                    if (updating && oldFiles.remove(file.name) != file) {
                        // The removal from oldFiles only happens while updating; when no update is
                        // possible, nothing is reported and the private catch-up will later list
                        // the whole new set.
                        addNewFileToPendingStatus(file);
                    }
                }
            }
            
            // Whatever stayed in oldFiles was not in the new list, so it is reported as deleted.
            if (updating) {
                for (DevAgentFile oldFile : oldFiles.values()) {
                    addDeletedFileToPendingStatus(oldFile);
                }

                endStatusUpdate();
            }
        }
    }
    
    @Override
    public void addFiles(List<DevAgentFile> files) {
        synchronized (agent) {
            if (files == null) {
                return;
            }
            
            // Files are private info, so they are only reported after auth; the map is updated
            // either way.
            boolean updating = startStatusUpdate(true);
            for (DevAgentFile file : files) {
                if (Util.isEmpty(file.name)) {
                    continue;
                }

                // A file whose name is already known replaces the stored one and is reported as
                // discovered again.
                this.files.put(file.name, file);
                
                if (updating) {
                    addNewFileToPendingStatus(file);
                }
            }
            
            if (updating) {
                endStatusUpdate();
            }
        }
    }
    
    @Override
    public void removeFiles(List<DevAgentFile> files) {
        synchronized (agent) {
            if (files == null) {
                return;
            }
            
            boolean updating = startStatusUpdate(true);
            for (DevAgentFile file : files) {
                // Removal is by name only; names that were not present are neither removed nor
                // reported.
                DevAgentFile oldFile = this.files.remove(file.name);

                if (updating && oldFile != null) {
                    addDeletedFileToPendingStatus(oldFile);
                }
            }
            
            if (updating) {
                endStatusUpdate();
            }
        }
    }
    
    /**
     * Appends one discovered-file entry to the pending DTO; callers must already be inside a
     * status update so pendingStatus is not null.
     */
    private void addNewFileToPendingStatus(DevAgentFile file) {
        // A multi-element file is left out entirely when the agent does not support multi-file
        // assets.
        if (file.elements != null && !file.elements.isEmpty() && !agent.supportsMultiFileAssets()) {
            // do not report file elements if there are any, and the agent doesn't support them
            return;
        }
                    
        if (pendingStatus.discoveredFiles == null) {
            pendingStatus.discoveredFiles = new ArrayList<>();
        }

        ExternalAgentFileDto dto = new ExternalAgentFileDto();

        dto.deviceFile = file.name;
        dto.importFile = file.name;
        dto.startTimestamp = file.startTime;
        dto.size = file.length;
        dto.flags = file.flags;
        dto.recordingUuid = file.recordingUuid == null ? null : file.recordingUuid.toString();
        dto.fileIndex = file.recordingFileIndex;
        dto.operator = Util.safeConvertOpaqueToTree(agent, file.operator);
        // The duration is multiplied by 90000 and rounded, e.g. 2.5 gives 225000 ticks; a null
        // duration stays null.
        dto.durationInTicks = file.duration == null ? null : Long.valueOf(Math.round(file.duration * 90000));
        
        // Each element is reported with only its name and size; deviceFile and importFile of the
        // parent both carry the file name.
        if (file.elements != null && !file.elements.isEmpty()) {
            dto.elements = new ArrayList<>(file.elements.size());
            for (DevAgentFile element : file.elements) {
                ExternalAgentFileElementDto edto = new ExternalAgentFileElementDto();
                edto.deviceFile = element.name;
                edto.size = element.length;
                dto.elements.add(edto);
            }
        }

        pendingStatus.discoveredFiles.add(dto);
    }
    
    /**
     * Applies the same multi-element filter as for discovered files, so a file never reported as
     * discovered is never reported as deleted either.
     */
    private void addDeletedFileToPendingStatus(DevAgentFile oldFile) {
        if (oldFile.elements != null && !oldFile.elements.isEmpty() && !agent.supportsMultiFileAssets()) {
            // do not report file elements if there are any, and the agent doesn't support them
            return;
        }
                    
        if (pendingStatus.deletedFiles == null) {
            pendingStatus.deletedFiles = new ArrayList<>();
        }

        pendingStatus.deletedFiles.add(oldFile.name);
    }
    
    /**
     * Clearing status makes the device HIDDEN until the state machine assigns a status, so nothing
     * is sent before the outcome of auth is known.
     */
    void startInitialAuth() {
        status = null;

        startAuthStateMachine();
    }
    
    /**
     * True only while a challenge is awaiting its turn or awaiting its response.
     */
    boolean isAuthInProgress() {
        switch (state) {
            case AWAIT_CHALLENGE:
            case ISSUED_CHALLENGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the device to its pre-auth state: no retry timer, no status and no pending DTO, with
     * visibility HIDDEN, so the next connection starts over and resends everything.
     */
    void agentDisconnected() {
        cancelAuthRetryTimer();
        
        state = State.UNDETERMINED;
        statusVisibility = StatusVisibility.HIDDEN;
        status = null;
        
        pendingStatus = null;
        
        listenerTasks.clear();
        
        // The fields are cleared before abort runs, so an uploadComplete that the abort may
        // trigger finds no callback to complete.
        DevAgentHttpClient.HttpRequest uploadRequest = this.uploadRequest;
        this.uploadRequest = null;
        this.uploadCallback = null;
        
        if (uploadRequest != null) {
            uploadRequest.abort();
        }
    }
    
    /**
     * Called when the agent runs device work; it returns true only when a challenge was actually
     * sent, and false when there was nothing to do or challenge creation failed.
     */
    boolean startWork() {
        if (state == State.AWAIT_CHALLENGE && startAuthChallenge()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * The checks run in a fixed priority: skipAuth, then a missing key (unconfigured), then an
     * unusable key (failed), and only then a real challenge.
     */
    private void startAuthStateMachine() {
        cancelAuthRetryTimer();
        
        if (skipAuth) {
            // auth is skipped
            authSucceeded();
        } else if (reportKey == null) {
            // key information missing
            authUnconfigured();
        } else if (challengeGenerator == null) {
            // key format invalid
            authFailed();
        } else {
            // records the stepping stone and asks agent to execute work
            state = State.AWAIT_CHALLENGE;
            // The challenge is not sent here; the agent later calls startWork, which issues it.
            agent.deviceWorkRequired();
        }
    }
    
    /**
     * returns true on success
     */
    private boolean startAuthChallenge() {
        try {
            // Creating the challenge may throw; that path falls into authFailed, so the device
            // gets an error status and a retry timer.
            KeyChallengeGenerator.Challenge challenge = challengeGenerator.createChallenge();
         
            // The state is set before sending so that authChallengeResponse accepts the reply.
            state = State.ISSUED_CHALLENGE;
            agent.sendAuthChallenge(this, reportKey, challenge);
            return true;
        } catch (Throwable t) {
            agent.logError(t, "Failed to create challenge to mutual auth");

            authFailed();
            return false;
        }
    }
    
    /**
     * A reply counts only while ISSUED_CHALLENGE, so replies that arrive after a disconnect or
     * restart are ignored; completedWorkItem is called in every case.
     */
    void authChallengeResponse(KeyChallengeGenerator.Challenge challenge, int status, ExternalAgentChallengeResponseDto data) {
        if (state == State.ISSUED_CHALLENGE) {
            // Success needs a 2xx status and a response equal to challenge.expectedResponse: 200
            // with a mismatching response fails, and 404 fails whatever the body says.
            if (status >= 200 && status <= 299 && data != null && data.response != null && Util.areEqual(data.response, challenge.expectedResponse)) {
                authSucceeded();
            } else {
                authFailed();
            }
        }
        
        // Tell agent that we are done doing work for now
        agent.completedWorkItem();
    }
    
    /**
     * Giving the device the UNCONFIGURED status makes it visible as PUBLIC, and in this state only
     * configuration updates and factory resets are accepted.
     */
    private void authUnconfigured() {
        agent.logInfo("authUnconfigured");
        
        state = State.UNCONFIGURED;

        // reset retry timeout
        authRetryTimeoutMs = RETRY_AUTH_TIMEOUT_INITIAL_MS;
        setStatus(ExternalAgentDeviceStatus.UNCONFIGURED, null);
        agent.checkDeviceAuthComplete();
    }

    /**
     * This failure's timer uses the current delay, and only the next one is advanced, so the first
     * failure retries after 5000 ms.
     */
    private void authFailed() {
        final int retryTimeoutMs;
        
        // fill in timeout info
        retryTimeoutMs = authRetryTimeoutMs;
        agent.logInfo("authFailed - retry in %sms", retryTimeoutMs);

        // move me to unauthenticated state
        state = State.UNAUTHENTICATED;

        // create error information
        ErrorDto newError = new ErrorDto(ErrorDto.Code.MUTUAL_AUTH_FAILED, "mutualAuthKeyFailed", reportKey.description, reportKey.fingerprint);
        // The error carries the key's description and fingerprint so the server can tell which key
        // failed.
        setStatus(ExternalAgentDeviceStatus.ERROR, newError);

        // Figure out the next timeout
        authRetryTimeoutMs = DevAgentImpl.getNextTimeoutMs(retryTimeoutMs);

        cancelAuthRetryTimer();
        // The retry runs on the agent executor. It takes the lock itself and restarts only if
        // still UNAUTHENTICATED, so a retry that races with a key change or a disconnect does
        // nothing.
        authRetryTimer = agent.executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (agent) {
                    if (state == State.UNAUTHENTICATED) {
                        authRetryTimer = null;
                        startAuthStateMachine();
                    }
                }
            }
        }, retryTimeoutMs, TimeUnit.MILLISECONDS);
        
        agent.checkDeviceAuthComplete();
    }

    /**
     * cancel(false) does not interrupt a retry that is already running; the state check inside the
     * retry covers that case.
     */
    private void cancelAuthRetryTimer() {
        if (authRetryTimer != null) {
            authRetryTimer.cancel(false);
            authRetryTimer = null;
        }
    }

    /**
     * Reaching AUTHENTICATED makes the device PRIVATE, so setStatus below also pushes the withheld
     * private fields.
     */
    private void authSucceeded() {
        agent.logInfo("authSucceeded");
        
        state = State.AUTHENTICATED;

        // reset retry timeout
        authRetryTimeoutMs = RETRY_AUTH_TIMEOUT_INITIAL_MS;
        setStatus(ExternalAgentDeviceStatus.CONNECTED, null);
        agent.checkDeviceAuthComplete();
    }
    
    private void setStatus(ExternalAgentDeviceStatus newStatus, ErrorDto newError) {
        // status is assigned before startStatusUpdate runs, so the visibility it computes already
        // includes the new status: a hidden device that succeeds auth goes straight to PRIVATE and
        // both catch-up blocks run.
        if (!Util.areEqual(this.error, newError) || this.status != newStatus) {
            this.status = newStatus;
            this.error = newError;
            
            if (startStatusUpdate(false)) {
                pendingStatus.status = newStatus;
                pendingStatus.error = newError;
                endStatusUpdate();
            }
        }
    }
    
    /**
     * An empty update pair forces a visibility check, which registers the pending DTO and queues
     * any catch-up fields the current visibility allows.
     */
    void beginStatusUpdates() {
        startStatusUpdate(false);
        endStatusUpdate();
    }
    
    /**
     * starts a new status update if applicable.  Returns true with allocated device status
     */
    private boolean startStatusUpdate(boolean requiresAuth) {
        // Returns false when the device is HIDDEN, or when it is only PUBLIC and the caller needs
        // auth; PRIVATE falls through the switch. Each true return must be matched by one
        // endStatusUpdate, and a false return by none.
        StatusVisibility statusVisibility = computeStatusVisibility();
        switch (statusVisibility) {
        case HIDDEN:
            // Device is hidden
            return false;
        case PUBLIC:
            // We can add public updates first, but must wait for private updates
            if (requiresAuth) {
                return false;
            }
            break;
        }
        
        // if this is first entry for this device, setup device entry into device status request
        if (pendingStatus == null) {
            // The first change of a send cycle creates the DTO through the handler and registers
            // it with the agent; if the agent refuses it, nothing is counted and the change stays
            // only in the fields.
            ExternalAgentDeviceDto dto = customStatusHandler.createDto();
            
            if (!agent.addPendingDeviceStatusDto(dto)) {
                return false;
            }

            dto.did = did;
            pendingStatus = dto;
        }

        // Don't activate batching until we change something
        if (statusUpdateCount++ == 0) {
            // The agent batch is opened only by the outermost update, so nested updates share one
            // batch.
            agent.startStatusBatch();
        }
        
        // Changes made while hidden were only stored, so all public fields are copied across on
        // the first visible update; hardware is filled only if the DTO does not already carry it.
        if (this.statusVisibility == StatusVisibility.HIDDEN && statusVisibility != StatusVisibility.HIDDEN) {
            // device just became visible: send the public info
            pendingStatus.type = deviceType;
            pendingStatus.shortId = name;
            pendingStatus.location = location;
            pendingStatus.status = status;
            pendingStatus.error = error;
            pendingStatus.blePairings = setBlePairings;
            
            if (firmwareId != null) {
                pendingStatus.upgradeStatus = new ExternalAgentUpgradeStatusDto();
                pendingStatus.upgradeStatus.state = upgradeState;
                pendingStatus.upgradeStatus.percent = upgradePercent;
                pendingStatus.upgradeStatus.runningImgId = firmwareId;
            }

            if (hardwareRevision != null && pendingStatus.hardware == null) {
                ExternalAgentHardwareDto hardware = new ExternalAgentHardwareDto();
                hardware.hardwareRevision = hardwareRevision;
                pendingStatus.hardware = agent.gson.toJsonTree(hardware);
            }

            if (firmwareName != null) {
                ExternalAgentFirmwareDto firmware = new ExternalAgentFirmwareDto();
                firmware.svnUrlTail = firmwareName;
                pendingStatus.firmware = agent.gson.toJsonTree(firmware);
            }
        }

        // The same catch-up for private fields on the first update after auth, including
        // configuration, the full file list, battery and custom status.
        if (this.statusVisibility != StatusVisibility.PRIVATE && statusVisibility == StatusVisibility.PRIVATE) {
            // device just became fully visible: send the private info
            pendingStatus.configuration = configuration;
            
            if (!files.isEmpty()) {
                // The discovered list is replaced with a fresh list, then every current file is
                // added through the usual filter.
                pendingStatus.discoveredFiles = new ArrayList<>(files.size());
                for (DevAgentFile file : files.values()) {
                    addNewFileToPendingStatus(file);
                }                
            }
            
            pendingStatus.batteryStatus = batteryStatus;
            // Diffing against a freshly created empty status makes the handler copy every custom
            // field.
            customStatusHandler.copyStatusToDto(pendingStatus, customStatusHandler.createCustomStatus(), customStatus);
        }

        // The visibility is stored only after the catch-up, so each transition copies once;
        // agentDisconnected resets it to HIDDEN so a reconnect repeats the catch-up.
        this.statusVisibility = statusVisibility;
        return true;
    }
    
    /**
     * Ends a status update
     */
    private void endStatusUpdate() {
        // Closes the agent batch when the outermost update ends.
        if (--statusUpdateCount == 0) {
            agent.endStatusBatch();
        }
    }
    
    /**
     * returns a status visibility
     */
    private StatusVisibility computeStatusVisibility() {
        // if HIDDEN, just bail
        if (status == null) {
            // Without a status the auth outcome is not known yet, so nothing is shown.
            return StatusVisibility.HIDDEN;
        }
        // Only AUTHENTICATED shows everything; UNCONFIGURED or a failed auth with ERROR status
        // remains PUBLIC.
        if (state == State.AUTHENTICATED) {
            return StatusVisibility.PRIVATE;
        }
        
        return StatusVisibility.PUBLIC;
    }
    
    /**
     * Processes a command from the server
     */
    void processCommand(final ExternalAgentCommandDto cmd, final JsonObject cmdJson, final CommandCallback callback) {
        // Unauthorized commands are answered with failure without being dispatched.
        if (!isCommandAuthorized(cmd)) {
            agent.logInfo("Command %s not authorized %s", cmd.type, state);
            callback.complete(false);
            return;
        }
        
        try {
            // Dispatches on the command type string; a null offset for UPLOAD becomes 0.
            switch (cmd.type) {
            case "UPLOAD":
                uploadFile(cmd.file, cmd.element, cmd.offset == null ? 0 : cmd.offset, cmd.url, callback);
                break;
                
            case "UPDATE_DEVICE_CONFIGURATION":
                updateDeviceConfiguration(cmd.deviceConfiguration, callback);
                break;

            case "DELETE_FILE":
                deleteFile(cmd.file, callback);
                break;
                
            case "GET_DEVICE_CONFIGURATION":
                getDeviceConfiguration(callback);
                break;
                
            case "DEVICE_IDLE":
                deviceIdle(callback);
                break;
                
            case "UPGRADE_FIRMWARE":
                upgradeFirmware(cmd.upgradeImageId, callback);
                break;

            case "FACTORY_RESET":
                factoryReset(callback);
                break;
                
            default:
                // Types not handled here go to handlers registered on the agent; an unknown type
                // throws an Error, which the catch below reports as failure.
                DevAgentAdditionalCommandHandler cmdHandler = agent.getCommandHandler(cmd.type);
                if (cmdHandler == null) {
                    throw new Error("Command " + cmd.type + " not implemented");
                }
                
                applyCustomCommand(cmdJson, cmdHandler, callback);
            }
        } catch (Throwable t) {
            // Any exception thrown during dispatch is logged and turned into
            // callback.complete(false).
            agent.logError(t, "Error executing command " + cmd.type);
            callback.complete(false);
        }
    }

    /**
     * AUTHENTICATED accepts every command. UNCONFIGURED also accepts UPDATE_DEVICE_CONFIGURATION
     * so a key can be supplied, and every other state accepts only FACTORY_RESET.
     */
    private boolean isCommandAuthorized(ExternalAgentCommandDto cmd) {
        // Allow everything once authorized
        switch (state) {
            case AUTHENTICATED:
                return true;

            case UNCONFIGURED:
                return "UPDATE_DEVICE_CONFIGURATION".equals(cmd.type) ||
                       "FACTORY_RESET".equals(cmd.type);

            default:
                // all other states only allow factory reset
                return "FACTORY_RESET".equals(cmd.type);
        }
    }
    
    /**
     * The custom handler runs as a queued listener task, and its completion hops back through
     * executeCallback so taskComplete runs under the lock inside a status batch.
     */
    private void applyCustomCommand(final JsonObject cmdJson, final DevAgentAdditionalCommandHandler cmdHandler, CommandCallback callback) {
        new ListenerTask(callback) {
            @Override
            void performTask() {
                cmdHandler.handleCommand(DevAgentDeviceImpl.this, listener, cmdJson, new DevAgentAdditionalCommandHandler.AdditionalCommandCompleteCallback() {
                    @Override
                    public void commandComplete(final boolean success) {
                        executeCallback(new Runnable() {
                            @Override
                            public void run() {
                                taskComplete(success);
                            }
                        });
                    }
                });
            }
        }.schedule();
    }
    
    /**
     * Uploads run straight away rather than as listener tasks. An unknown file, or an element name
     * with no match, fails at once; if an element name is given but the file has no elements, the
     * whole file is uploaded.
     */
    private void uploadFile(String fileName, String elementName, long offset, String url, CommandCallback callback) {
        DevAgentFile file = (fileName == null ? null : files.get(fileName));
        
        if (file == null) {
            callback.complete(false);
            return;
        }
        
        if (elementName != null && file.elements != null) {
            // find the element to upload
            DevAgentFile element = null;
            for (DevAgentFile maybeElement : file.elements) {
                if (elementName.equals(maybeElement.name)) {
                    element = maybeElement;
                    break;
                }
            }
            
            if (element == null) {
                callback.complete(false);
                return;
            }
            
            file = element;
        }

        // Only one upload is kept: the previous request is aborted and its command completed as
        // done before the new one starts.
        final DevAgentHttpClient.HttpRequest uploadRequest = this.uploadRequest;
        final CommandCallback uploadCallback = this.uploadCallback;

        this.uploadRequest = null;
        this.uploadCallback = null;

        if (uploadRequest != null) {
            uploadRequest.abort();
        }

        if (uploadCallback != null) {
            uploadCallback.complete(true);
        }

        // Stored before sendUpload so that a completion reported during the call still finds it.
        this.uploadCallback = callback;

        agent.sendUpload(this, file, offset, url);
    }
    
    /**
     * Logs the outcome, then completes the command with true whether the transfer succeeded or
     * not.
     */
    void uploadComplete(int status, Throwable t) {
        if (status >= 200 && status <= 299) {
            agent.logInfo("Upload succeeded");
        } else {
            agent.logError(t, "Upload error: " + status);
        }
        
        // success or failure doesn't matter; upload sequence is done
        // TODO - should we call this with true or false?
        if (uploadCallback != null) {
            uploadCallback.complete(true);
        }
    }
    
    private void updateDeviceConfiguration(JsonElement deviceConfigurationTree, CommandCallback callback) {
        if (deviceConfigurationTree == null) {
            agent.logError("UpdateDeviceConfiguration failed: configuration information missing");
            callback.complete(false);
            return;
        }
        
        // The same tree is parsed twice, once into the common configuration DTO and once into the
        // device-specific class when one was set up.
        final DeviceConfigurationDto deviceConfig = agent.gson.fromJson(deviceConfigurationTree, DeviceConfigurationDto.class);
        final DevAgentDeviceCustomConfig customConfig = extraConfigClass == null ? null : agent.gson.fromJson(deviceConfigurationTree, extraConfigClass);
        
        final DevAgentDeviceConfig config = new DevAgentDeviceConfig();
        if (deviceConfig != null) {
            config.name = deviceConfig.shortId;
            if (deviceConfig.shareableKey != null) {
                config.shareableKeyPublicOpaque = agent.gson.toJson(deviceConfig.shareableKey);
            }
            if (deviceConfig.opaque != null) {
                config.configOpaque = agent.gson.toJson(deviceConfig.opaque);
            }
            if (deviceConfig.genericSettings != null && deviceConfig.genericSettings.blePairings != null) {
                config.blePairings = deviceConfig.genericSettings.blePairings;
            }
            // Only an object assignment is forwarded. Otherwise assignmentOpaque stays null and
            // the re-apply after success keeps the previous assignment.
            if (deviceConfig.assignment instanceof JsonObject) {
                JsonElement touchAssignJson = ((JsonObject)deviceConfig.assignment).get(TOUCH_ASSIGN_FIELD_NAME);
                if (touchAssignJson != null) {
                    ((JsonObject)deviceConfig.assignment).remove(TOUCH_ASSIGN_FIELD_NAME);
                    
                    // touchAssign is taken out of the forwarded assignment and becomes true only
                    // if audible or LED feedback is enabled; an object with both disabled leaves
                    // it false.
                    TouchAssignEnable touchAssign = agent.gson.fromJson(touchAssignJson, TouchAssignEnable.class);
                    if (touchAssign != null && (touchAssign.isEnableAudible() || touchAssign.isEnableLED())) {
                        config.touchAssign = true;
                    }
                }
                
                // Serialized after the removal, so the listener's assignment no longer contains
                // touchAssign.
                config.assignmentOpaque = agent.gson.toJson(deviceConfig.assignment);
            }
        }
        config.customConfig = customConfig;
        
        new ListenerTask(callback) {
            @Override
            void performTask() {
                // On success the server values are fed through setConfigInfo, with missing fields
                // taken from the last set values, so the new state is reported and a changed key
                // restarts auth. This only happens if the task was still current and setConfigInfo
                // had been called before. blePairings are passed exactly as received.
                listener.setFullConfig(DevAgentDeviceImpl.this, config, new DevAgentDeviceListener.DeviceFullConfigCallback() {
                    @Override
                    public void configSuccessful() {
                        executeCallback(() -> {
                            if (taskComplete(true) && setConfig) {
                                // The config.xxx values are the ones that are changed
                                setConfigInfo(
                                        config.name != null ? config.name : name,
                                        config.configOpaque != null ? config.configOpaque : setConfigOpaque,
                                        config.assignmentOpaque != null ? config.assignmentOpaque : setAssignmentOpaque,
                                        config.shareableKeyPublicOpaque != null ? config.shareableKeyPublicOpaque : setPublicKeyOpaque,
                                        setCustomStatus,
                                        config.blePairings);
                            }
                        });
                    }

                    @Override
                    public void configRejected() {
                        // A rejected configuration completes the command with failure and leaves
                        // the stored configuration unchanged.
                        executeCallback(() -> taskComplete(false));
                    }
                });
            }
        }.schedule();
    }
    
    /**
     * The listener signals completion by running the Runnable it receives.
     */
    private void deviceIdle(CommandCallback callback) {
        new ListenerTask(callback) {
            @Override
            void performTask() {
                // makeCallback defers completion to the agent executor, under the lock and a
                // status batch.
                listener.deviceIdle(DevAgentDeviceImpl.this, makeCallback(new Runnable() {
                    @Override
                    public void run() {
                        taskComplete(true);
                    }
                }));
            }
        }.schedule();
    }

    /**
     * Either answer from the listener completes the task through agent.execute; taskComplete takes
     * the lock itself.
     */
    private void factoryReset(CommandCallback callback) {
        new ListenerTask(callback) {
            @Override
            void performTask() {
                // let the listener handle it
                listener.factoryResetRequested(DevAgentDeviceImpl.this, new DevAgentDeviceListener.FactoryResetRequestedCallback() {
                    @Override
                    public void resetRefused() {
                        agent.execute(new Runnable() {
                            @Override
                            public void run() {
                                taskComplete(false);
                            }
                        });
                    }

                    @Override
                    public void resetInitiated() {
                        agent.execute(new Runnable() {
                            @Override
                            public void run() {
                                taskComplete(true);
                            }
                        });
                    }
                });
            }
        }.schedule();
    }
    
    /**
     * Looks up the file by name under the lock; if the name is unknown, the command succeeds at
     * once without asking the listener.
     */
    private void deleteFile(final String fileName, CommandCallback callback) {
        new ListenerTask(callback) {
            @Override
            void performTask() {
                final DevAgentFile file;

                synchronized (agent) {
                    // start by finding the file
                    file = files.get(fileName);
                    if (file == null) {
                        // file doesn't exist - go ahead and say success
                        taskComplete(true);
                        return;
                    }
                }
                
                // let the listener ask user for confirmation if appropriate, and delete the file
                listener.deleteFile(DevAgentDeviceImpl.this, file, makeCallback(new Runnable() {
                    // Removing the file and reporting it happen together inside one status update;
                    // if this task is no longer current or no update can start, the map is left
                    // unchanged.
                    @Override
                    public void run() {
                        // do nothing if cancelled
                        if (!taskComplete(true) || !startStatusUpdate(true)) {
                            return;
                        }
                        
                        // remove file from our list of files
                        DevAgentFile removedFile = files.remove(fileName);
                        
                        // report this file is no longer available
                        if (removedFile != null) {
                            addDeletedFileToPendingStatus(removedFile);
                        }
                        
                        endStatusUpdate();
                    }
                }));
            }
        }.schedule();
    }
    
    private void getDeviceConfiguration(final CommandCallback callback) {
        new ListenerTask(callback) {

            @Override
            void performTask() {
                listener.readCustomConfig(DevAgentDeviceImpl.this, new DevAgentDeviceListener.ReadCustomConfigCallback() {
                    @Override
                    public void gotConfig(final DevAgentDeviceCustomConfig customConfig) {
                        // hop back into our lock because the rest of the device config methods expect it
                        agent.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized(agent) {
                                    // The response DTO is filled before taskComplete completes the
                                    // callback, so the configuration is part of what the command
                                    // returns.
                                    callback.getResponse().deviceConfiguration = createDeviceConfiguration(customConfig);
                                    taskComplete(true);
                                }
                            }
                        });
                    }
                });
            }
        }.schedule();
    }
    
    /**
     * Until the listener calls one of its two callbacks, the task stays current and later listener
     * tasks wait in the queue.
     */
    private void upgradeFirmware(final String upgradeImageId, CommandCallback callback) {
        new ListenerTask(callback) {
            @Override
            void performTask() {
                listener.upgradeRequested(DevAgentDeviceImpl.this, upgradeImageId, new DevAgentDeviceListener.UpgradeRequestedCallback() {
                    @Override
                    public void upgradeFailed() {
                        agent.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (agent) {
                                    taskComplete(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void upgradeCompletedWithoutImageChange() {
                        // FIXME - need a report upgrade completing

                        agent.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (agent) {
                                    taskComplete(true);
                                }
                            }
                        });
                    }
                });
            }
        }.schedule();
    }
    
    /**
     * Rebuilds the reported configuration from the last setConfigInfo values and merges the
     * listener's custom config over it.
     */
    private JsonElement createDeviceConfiguration(DevAgentDeviceCustomConfig customConfig) {
        DeviceConfigurationDto dto = new DeviceConfigurationDto();
        dto.shortId = name;
        dto.opaque = Util.safeConvertOpaqueToTree(agent, setConfigOpaque);
        dto.assignment = Util.safeConvertOpaqueToTree(agent, setAssignmentOpaque);
        dto.shareableKey = reportKey;
        JsonElement newConfig = agent.gson.toJsonTree(dto);

        Util.merge(newConfig, Util.safeConvertOpaqueToTree(agent, customConfig));
        return newConfig;
    }
    
    /**
     * Keeps the listener serialized: the next task starts only when none is current, and it runs
     * on the agent executor rather than the caller's thread.
     */
    private void runNextListenerTask() {
        if (runningListenerTask == null) {
            runningListenerTask = listenerTasks.poll();
            
            if (runningListenerTask != null) {
                agent.execute(runningListenerTask);
            }
        }
    }
    
    /**
     * Wraps a completion so that running it from the listener's thread only posts it through
     * executeCallback.
     */
    private Runnable makeCallback(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                executeCallback(runnable);
            }
        };
    }
    
    /**
     * Runs the completion on the agent executor under the lock and within a status batch;
     * exceptions are logged so the batch always closes.
     */
    private void executeCallback(final Runnable runnable) {
        agent.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (agent) {
                    agent.startStatusBatch();
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        agent.logError(t, "Error handling device listener callback");
                    } finally {
                        agent.endStatusBatch();
                    }
                }
            }
        });
    }
    
    /**
     * A queued command whose performTask hands work to the listener; exactly one task is current
     * at a time, tracked by runningListenerTask.
     */
    private abstract class ListenerTask implements Runnable {
        private CommandCallback callback;

        ListenerTask(CommandCallback callback) {
            this.callback = callback;
        }
        
        abstract void performTask();
        
        @Override
        public void run() {
            // A throwing performTask counts as failure and still advances the queue.
            try {
                performTask();
            } catch (Throwable t) {
                agent.logError(t, "Error calling listener callback");
                taskComplete(false);
            }
        }
        
        /**
         * Always completes the command, but advances the queue only if this task is still current;
         * the return value tells callbacks whether to apply their side effects.
         */
        boolean taskComplete(boolean success) {
            synchronized (agent) {
                callback.complete(success);
                
                if (runningListenerTask == this) {
                    runningListenerTask = null;
                    runNextListenerTask();
                    return true;
                }
                
                return false;
            }
        }
        
        /**
         * Adds itself to the queue and starts it right away if no task is current.
         */
        void schedule() {
            listenerTasks.add(this);
            if (runningListenerTask == null) {
                runNextListenerTask();
            }
        }
    }
    
    /**
     * Used when the setup config has no handler: it creates plain DTOs, has no custom status, and
     * reports no changes, so custom-status reporting does nothing.
     */
    private static class DefaultCustomStatusHandler implements DevAgentCustomStatusHandler {

        @Override
        public ExternalAgentDeviceDto createDto() {
            return new ExternalAgentDeviceDto();
        }

        @Override
        public Object createCustomStatus() {
            return null;
        }

        @Override
        public boolean haveFieldsChanged(Object existingCustomStatus, Object newCustomStatus) {
            return false;
        }

        @Override
        public void copyStatusToDto(ExternalAgentDeviceDto targetDto, Object existingCustomStatus, Object newCustomStatus) {
        }
    }
}
