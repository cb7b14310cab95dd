/*
 * Keeps the state of one agent connection: its registration and capabilities, the device IDs and
 * attachments it reports, pending key specs and push uploads, and a two-stage command queue. A
 * command enters newCommands through sendCommand, moves to runningCommands when the current
 * subscription collects it through getNewCommands, and leaves through commandComplete. When the
 * subscription is replaced or lost, queued and running commands are either requeued or finished as
 * ABANDONED. The command queues and the current subscription are changed under the device
 * manager's session mutex, while key specs and push uploads each lock their own map.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.webserver.api.ExternalAgentResource;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCsrAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Tracks metadata for a single backend session (i.e. generation of a DC's ID) */
public class ExternalAgentSession {
    private final static Log LOG = Log.makeLog();
    /**
     * Shared by every session, so command IDs are unique across agents; incrementAndGet makes the
     * first ID 1, which leaves 0 free to mean "not yet assigned" in sendCommand.
     */
    private static final AtomicInteger nextCommandId = new AtomicInteger();

    private final ExternalAgentDeviceManager deviceManager;
    private String agentId;
    private ExternalAgentAdto registeredAgent;
    private DockControllerController agentLocation;
    /**
     * Stays null until a status is processed on the current subscription; setSubscription,
     * handleFeedLoss and tearDown reset it to null so the next status is treated as the first.
     */
    private Integer lastStatusSequenceNumber;
    /**
     * Commands accepted by sendCommand that the agent has not yet collected; drained by
     * getNewCommands.
     */
    private List<ExternalAgentCommand> newCommands = new ArrayList<>();
    /**
     * Commands handed to the agent and awaiting a response, keyed by the command ID that the
     * response carries back.
     */
    private HashMap<Integer, ExternalAgentCommand> runningCommands = new HashMap<>();
    private HashSet<String> deviceIds = new HashSet<>();
    private HashMap<String, ExternalAgentAttachment> attachments = new HashMap<>();
    /**
     * Set only when the device set really changes, and read and reset by clearDeviceIdsDirty.
     */
    private boolean deviceIdsDirty;
    private ExternalAgentResource.ExternalAgentSubscription currentSubscription;
    private ExternalAgentRfidSwipeEvent currentRfidScan;
    private boolean haveInitialStatus;
    /**
     * Incremented on every subscription change and on every feed loss, so a caller that saved an
     * earlier value can tell the session has been re-established since.
     */
    private int sessionEstablishmentCount;

    // Map of device ID + purpose to key specs
    private final HashMap<String, GenerateKeySpecAdto> pendingKeySpecs = new HashMap<>();

    // map of event message Id to PushUpload
    private final HashMap<String, PushUploadFile> pendingPushUploads = new HashMap<>();

    // After a connection is lost, wait this period before assuming DC is gone (0 to disable)
    private final int feedLossGracePeriodSeconds;

    public ExternalAgentSession(ExternalAgentDeviceManager deviceManager, int feedLossGracePeriodSeconds, String agentId) {
        this.deviceManager = deviceManager;
        this.agentId = agentId;
        this.feedLossGracePeriodSeconds = feedLossGracePeriodSeconds;
    }

    public String getAgentId() {
        return agentId;
    }

    public void register(ExternalAgentAdto registeredAgent) {
        this.registeredAgent = registeredAgent;
    }

    public void setAgentLocation(DockControllerController agentLocation) {
        this.agentLocation = agentLocation;
    }

    public DockControllerController getAgentLocation() {
        return agentLocation;
    }

    /**
     * Called when we get our first Status message after subscription.
     */
    public void setHaveInitialStatus() {
        this.haveInitialStatus = true;
    }

    public boolean haveInitialStatus() {
        return haveInitialStatus;
    }

    /** Gets a count of session (i.e. ID) establishments */
    public int getSessionEstablishmentCount() {
        return sessionEstablishmentCount;
    }

    /**
     * Checks that the command is supported by PSS version and DC version
     * Returns true if the command is supported, false otherwise.
     */
    private boolean isCommandSupported(ExternalAgentCommand command) {
        if (command == null) {
            LOG.error("Cannot send null command");
            return false;
        }
        ExternalAgentCommandAdto adto = command.getCommandAdto();
        if (adto == null) {
            LOG.error("Cannot send null command adto");
            return false;
        }
        ExternalAgentCommandAdto.CommandType type = adto.type;
        if (type == null) {
            LOG.error("Cannot send command with null type");
            return false;
        }
        // Each null check above logs and returns false, so sendCommand abandons a malformed
        // command instead of failing later when it reads the type.
        return isCommandSupported(type);
    }

    /**
     * Checks that the command is supported by PSS version and DC version
     * Returns true if the command is supported, false otherwise.
     */
    private boolean isCommandSupported(ExternalAgentCommandAdto.CommandType type) {
        // A null capability means getRequiredCapability has no mapping for this type, so the
        // command is refused whatever the agent registered.
        ExternalAgentCapability cap = getRequiredCapability(type);
        if (cap == null) {
            LOG.error("Cannot send %s command as required agent capability unknown", type);
            return false;
        }
        if (registeredAgent == null) {
            LOG.error("Cannot send command %s to unregistered agent", type);
            return false;
        }
        ExternalAgentCapability caps[] = registeredAgent.agentCapabilities;
        if (caps == null) {
            LOG.error("Cannot send command %s to agent that registered no capabilities", type);
            return false;
        }
        // The required capability must be in the array the agent registered; the log includes the
        // full list so a mismatch can be diagnosed.
        if (!ArrayUtil.containsRef(caps, cap)) {
            LOG.error("Cannot send %s command to agent without capability %s (has [%s])", type, cap, StringUtil.cList(
                            caps));
            return false;
        }
        return true;
    }

    // Maps a command to the required DC capability. If a new command is added but not here, then
    // it will be abandoned. This is safer than sending commands that the DC doesn't
    // know how to parse.
    static ExternalAgentCapability getRequiredCapability(ExternalAgentCommandAdto.CommandType type) {
        // The default branch may come first without changing behaviour: any type not listed
        // returns null. Several types share one capability, for example ASSIGN and UNASSIGN both
        // need assign. Callers in this class check the type for null first, because switching on a
        // null enum throws.
        switch (type) {
            default: return null;
            case GET_DEVICE_CONFIGURATION: return ExternalAgentCapability.device_configuration;
            case UPDATE_DEVICE_CONFIGURATION: return ExternalAgentCapability.device_configuration;
            case UPLOAD: return ExternalAgentCapability.upload_file;
            case DELETE_FILE: return ExternalAgentCapability.delete_file;
            case DEVICE_IDLE: return ExternalAgentCapability.upload_idle;
            case SAVE_OBJECT: return ExternalAgentCapability.save_object;
            case ASSIGN: return ExternalAgentCapability.assign;
            case UNASSIGN: return ExternalAgentCapability.assign;
            case UPDATE_RFID_STATE: return ExternalAgentCapability.rfid;
            case UPGRADE_FIRMWARE: return ExternalAgentCapability.firmware_upgrade;
            case RESTART: return ExternalAgentCapability.restart;
            case UPLOAD_LOGS: return ExternalAgentCapability.upload_logs;
            case FACTORY_RESET: return ExternalAgentCapability.factory_reset;
            case SET_DC_CONFIG: return ExternalAgentCapability.configure_dc;
            case SET_DC_SETTINGS: return ExternalAgentCapability.dc_settings;
            case SET_DC_BAS_CONFIG: return ExternalAgentCapability.bas_dc;
            case DC_DISABLE_BAS: return ExternalAgentCapability.bas_dc;
            case RATE_LIMIT: return ExternalAgentCapability.rate_limit;
            case WS_STREAM_CONNECT: return ExternalAgentCapability.ws_stream;
            case REC_CTL_START: return ExternalAgentCapability.rec_ctl;
            case REC_CTL_STOP: return ExternalAgentCapability.rec_ctl;
            case SET_RFID_CONFIG: return ExternalAgentCapability.set_rfid_config;
            case GET_FILE_SIGNATURE: return ExternalAgentCapability.file_signing;
            case GET_CERTIFICATES: return ExternalAgentCapability.file_signing;
            case GENERATE_CERTIFICATE: return ExternalAgentCapability.generate_certificate;
            case FILE_UPLOAD_COMPLETE: return ExternalAgentCapability.upload_file_push;
            case SET_FIPS_MODE: return ExternalAgentCapability.fips;
            case GET_STATE_CAPTURE: return ExternalAgentCapability.get_state_capture;
            case WEB_RTC_INITIATE: return ExternalAgentCapability.web_rtc;
            case WEB_RTC_SDP_ANSWER: return ExternalAgentCapability.web_rtc;
            case WEB_RTC_STOP: return ExternalAgentCapability.web_rtc;
            case GET_RATF_INTERVALS: return ExternalAgentCapability.ratf;
            case RATF_CREATE: return ExternalAgentCapability.ratf;
            case VMA_ENROLL: return ExternalAgentCapability.vma_enroll;
            case VMA_SET_SECURITY_MODE: return ExternalAgentCapability.vma_enroll;
            case CONNECTION_INFO_UPDATED: return ExternalAgentCapability.vma_enroll;
            case TEST_CONNECTION: return ExternalAgentCapability.test_connection;
        }
    }

    public boolean isCapabilityRegistered(ExternalAgentCapability cap) {
        // Reads the field once into a local, so the null check and the lookup use the same
        // registration even if register runs concurrently.
        ExternalAgentAdto a = registeredAgent;
        if (a == null || a.agentCapabilities == null) {
            return false;
        }
        return ArrayUtil.containsRef(a.agentCapabilities, cap);
    }

    public ExternalAgentCapability[] getCapabilities() {
        ExternalAgentAdto a = registeredAgent;
        // Returns the array held by the registration itself, or null when no agent has registered
        // yet.
        return a == null ? null : a.agentCapabilities;
    }

    public ExternalAgentAdto getRegisteredAgent() {
        return registeredAgent;
    }

    public InetAddress getRegistrationRemoteIpAddr() {
        return registeredAgent == null ? null : registeredAgent.remoteIpAddr;
    }

    public String getRegistrationRemoteClientName() {
        return registeredAgent == null ? null : registeredAgent.remoteClientName;
    }

    /**
     * Returns null if we're expecting the next status to be the first status sent over
     * either end of an established connection. Or the sequence number of the last
     * update processed (only set if this != null)
     */
    public Integer getLastStatusSequenceNumber() {
        return lastStatusSequenceNumber;
    }

    public void setLastStatusSequenceNumber(int lastStatusSequenceNumber) {
        this.lastStatusSequenceNumber = lastStatusSequenceNumber;
    }

    /**
     * Adds the specified device ID to this connection
     */
    public boolean addDevice(String did) {
        // HashSet.add returns false for a duplicate ID, so adding an ID already present leaves the
        // dirty flag unchanged.
        boolean result = deviceIds.add(did);
        if (result) {
            deviceIdsDirty = true;
        }
        return result;
    }

    /**
     * Removes the specified device ID from this connection
     */
    public void removeDevice(String did) {
        if (deviceIds.remove(did)) {
            deviceIdsDirty = true;
        }
    }

    /**
     * Removes the specified list of device IDs from this connection
     */
    public void removeDevices(Collection<String> dids) {
        // removeAll returns true if at least one ID was removed, so removing only unknown IDs does
        // not mark the set dirty.
        if (deviceIds.removeAll(dids)) {
            deviceIdsDirty = true;
        }
    }

    public ExternalAgentAttachment getAttachment(String did) {
        return attachments.get(did);
    }

    public void addAttachment(String did, ExternalAgentAttachment attachment) {
        attachments.put(did, attachment);
    }

    public void removeAttachment(String did) {
        attachments.remove(did);
    }

    /**
     * Returns true if the set of device IDs has changed since this was last called,
     * or false otherwise
     */
    public boolean clearDeviceIdsDirty() {
        // Read-and-reset: after addDevice("a") the first call returns true and a second call
        // returns false until the set changes again.
        boolean result = deviceIdsDirty;
        deviceIdsDirty = false;
        return result;
    }

    public Collection<String> getDeviceIds() {
        // Returns the live set rather than a copy; handleFeedLoss copies it before passing it on.
        return deviceIds;
    }

    public void setSubscription(ExternalAgentResource.ExternalAgentSubscription externalAgentSubscription) {
        List<ExternalAgentCommand> failedCommands = new ArrayList<>();
        boolean fire = false;
        ExternalAgentResource.ExternalAgentSubscription oldSubscription = null;
        // Only a different subscription object triggers a reset; calling again with the current
        // one changes nothing and fires no callback.
        synchronized(deviceManager.getSessionMutex()) {
            if (currentSubscription != externalAgentSubscription) {
                // If a new subscription is setup, for any reason, need to reset state
                // so next group of devices/status are handled correctly
                haveInitialStatus = false;
                sessionEstablishmentCount++;

                // sort out commands
                ArrayList<ExternalAgentCommand> existingCommands = new ArrayList<>(runningCommands.values());
                runningCommands.clear();
                existingCommands.addAll(newCommands);
                newCommands.clear();
                tearDownPendingPushUploads("new subscription");

                for (ExternalAgentCommand cmd : existingCommands) {
                    if (cmd.retryOnReconnect()) {
                        // Assign a new ID because we might actually get a response for it on
                        // the old subscription before it dies, so we don't know whether it
                        // has been run or not.
                        cmd.getCommandAdto().id = nextCommandId.incrementAndGet();
                        newCommands.add(cmd);
                    } else {
                        failedCommands.add(cmd);
                    }
                }
                // The old subscription is remembered here but torn down only after the mutex is
                // released, together with failing commands and notifying the manager.
                oldSubscription = currentSubscription;
                currentSubscription = externalAgentSubscription;
                lastStatusSequenceNumber = null;
                fire = true;
            }
        }
        // Null on the very first subscription, when there is nothing to tear down.
        if (oldSubscription != null) {
            oldSubscription.tearDown();
        }
        // An empty list does nothing, so the common case with no failed commands is harmless.
        failCommands(failedCommands);
        if (fire) {
            deviceManager.subscribed(agentId);
        }
    }

    private void tearDownPendingPushUploads(String reason) {
        // Locks the upload map itself rather than the session mutex, and passes the reason to each
        // upload's tearDown.
        synchronized (pendingPushUploads) {
            pendingPushUploads.values().forEach(u -> u.tearDown(reason, null));
        }
    }

    private void failCommands(Collection<ExternalAgentCommand> failedCommands) {
        // Each ABANDONED completion is handed to the command's own executor instead of calling
        // finished here, where the caller may still hold the session mutex.
        for(ExternalAgentCommand cmd : failedCommands) {
            cmd.getExecutor().execute("cmd-abandoned",
                            new Runnable() { public void run() { cmd.finished(ExternalAgentCommand.Result.ABANDONED); } } );
        }
    }

    public void removeSubscription(ExternalAgentResource.ExternalAgentSubscription externalAgentSubscription) {
        // Only the current subscription is acted on; a stale one removed after its replacement was
        // set up is ignored.
        synchronized (deviceManager.getSessionMutex()) {
            // protect against case where replacement subscription is setup before
            // this old one is removed.
            if (externalAgentSubscription == currentSubscription) {
                // With a grace period, for example 30 seconds, a reconnect within that time
                // replaces currentSubscription, so the scheduled recheck no longer matches and
                // feed loss is skipped.
                if (feedLossGracePeriodSeconds > 0) {
                    LOG.info("Agent feed lost. Re-establishment required within %s seconds", feedLossGracePeriodSeconds);
                    deviceManager.getExecutor().schedule("agent-feed-grace-period", () -> {
                        synchronized (deviceManager.getSessionMutex()) {
                            // Check again to see if subscription re-established after the grace period
                            if (currentSubscription == externalAgentSubscription) {
                                handleFeedLoss();
                            }
                        }
                    },feedLossGracePeriodSeconds, TimeUnit.SECONDS);
                } else {
                    handleFeedLoss();
                }
            }
        }
    }

    /**
     * Called with the session mutex held, from removeSubscription or its delayed task. Unlike
     * setSubscription, nothing is requeued: every queued and running command is finished as
     * ABANDONED.
     */
    private void handleFeedLoss() {
        sessionEstablishmentCount++;
        currentSubscription = null;
        haveInitialStatus = false;
        failCommands(newCommands);
        failCommands(runningCommands.values());
        // The lists are cleared only after failCommands has iterated them; clearing first would
        // drop those commands without ever finishing them.
        newCommands.clear();
        runningCommands.clear();
        tearDownPendingPushUploads("subscription expired");
        lastStatusSequenceNumber = null;
        deviceManager.sessionDisconnected(this);
        pendingKeySpecs.clear();  // if DC was freshly restarted, then we can clear out any old generate key specs
        // Removing device statuses is deferred, and the task checks again that no subscription has
        // returned before it removes anything, passing a copy of the IDs and the time at which the
        // task runs.
        deviceManager.execute("clear-disconnected-devices", new Runnable() {
            @Override
            public void run() {
                if (currentSubscription == null && !deviceIds.isEmpty()) {
                    deviceManager.removeDeviceStatuses(ExternalAgentSession.this,
                                                new ArrayList<>(getDeviceIds()),
                                                System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Shared counter, so IDs from here never collide with IDs assigned in sendCommand or
     * setSubscription.
     */
    public static int getNextCommandId() {
        return nextCommandId.incrementAndGet();
    }

    /**
     * If there is no subscription or the agent doesn't support the command, then the
     * command will be failed with ABANDONED.
     */
    public void sendCommand(ExternalAgentCommand command) {
        ExternalAgentResource.ExternalAgentSubscription notifySubscription = null;
        synchronized(deviceManager.getSessionMutex()) {
            // Without a subscription there is no one to deliver to, so the command is finished as
            // ABANDONED rather than queued.
            if (currentSubscription == null || !isCommandSupported(command)) {
                command.getExecutor().execute("cmd-abandoned",
                                new Runnable() { public void run() { command.finished(ExternalAgentCommand.Result.ABANDONED); } } );
            } else {
                // An ID of 0 means unassigned; a command that already has a nonzero ID keeps it.
                if (command.getCommandAdto().id == 0) {
                    command.getCommandAdto().id = getNextCommandId();
                }
                newCommands.add(command);
                notifySubscription = currentSubscription;
            }
        }
        // The subscription is told about new work only after the mutex is released.
        if (notifySubscription != null) {
            notifySubscription.commandsAdded();
        }
    }

    public void commandComplete(final ExternalAgentCommandResponseAdto response, boolean allowDebugDelay) {
        synchronized(deviceManager.getSessionMutex()) {
            // Debug hook: when configCommandAckDelayMs is positive, the acknowledgement of a
            // running UPDATE_DEVICE_CONFIGURATION is replayed after the delay with allowDebugDelay
            // false, so the second pass completes it instead of delaying again.
            if (allowDebugDelay && deviceManager.configCommandAckDelayMs > 0) {
                ExternalAgentCommand cmd = runningCommands.get(response.id);
                if (cmd != null && cmd.getCommandAdto().type == ExternalAgentCommandAdto.CommandType.UPDATE_DEVICE_CONFIGURATION) {
                    cmd.getExecutor().schedule("debug-delay-cmd", () -> {
                        LOG.info("Processing delayed configure command ack %s %s", agentId, response.id);
                        commandComplete(response, false);
                    }, deviceManager.configCommandAckDelayMs, TimeUnit.MILLISECONDS);
                    return;
                }
            }
            // A response whose ID is no longer running is ignored, for example the answer to a
            // command that setSubscription requeued under a new ID.
            final ExternalAgentCommand cmd = runningCommands.remove(response.id);
            if (cmd != null) {
                cmd.getExecutor().execute("cmd-abandoned",
                                new Runnable() { public void run() { cmd.finished(response.success ? ExternalAgentCommand.Result.SUCCESS : ExternalAgentCommand.Result.FAILED, response); } } );
            }
        }
    }

    public ArrayList<ExternalAgentCommandAdto> getNewCommands(ExternalAgentResource.ExternalAgentSubscription subscription) {
        synchronized (deviceManager.getSessionMutex()) {
            // Returns null, not an empty list, both for a stale subscription and when nothing is
            // queued; the caller has to handle null.
            if (subscription != currentSubscription) {
                return null;
            }
            if (newCommands.size() == 0) {
                return null;
            }
            ArrayList<ExternalAgentCommandAdto> agentCommands = new ArrayList<>();
            // Every queued command moves into runningCommands under its ID, so its later response
            // can be matched in commandComplete.
            for (ExternalAgentCommand cmd : newCommands) {
                agentCommands.add(cmd.getCommandAdto());
                runningCommands.put(cmd.getCommandAdto().id, cmd);
            }
            newCommands.clear();
            return agentCommands;
        }
    }

    /** called when this session is being thrown away. */
    public void tearDown() {
        // Cancels any RFID scan in progress and tears down the subscription; this runs without
        // taking the session mutex.
        ExternalAgentRfidSwipeEvent oldRfidScan = currentRfidScan;
        if (oldRfidScan != null) {
            oldRfidScan.cancel();
        }
        if (currentSubscription != null) {
            currentSubscription.tearDown();
        }
        lastStatusSequenceNumber = null;
    }

    public void touchAssignScan(String input) {
        // Only one RFID scan is kept per session: any earlier scan is cancelled before a new event
        // is created and passed to the device manager.
        ExternalAgentRfidSwipeEvent oldRfidScan = currentRfidScan;
        if (oldRfidScan != null) {
            oldRfidScan.cancel();
        }
        ExternalAgentRfidSwipeEvent rfidScan = new ExternalAgentRfidSwipeEvent(this, agentLocation, deviceManager.getExecutor());
        currentRfidScan = rfidScan;
        deviceManager.touchAssignScan(input, rfidScan, getAuditClientName(), this.agentLocation);
    }

    /**
     * Returns the DC's short ID if we have one, or the agent ID if not.
     */
    private String getAuditClientName() {
        // Reads the registration once into a local and falls back to the agent ID when no short ID
        // is available.
        ExternalAgentAdto a = registeredAgent;
        if (a != null && a.dockControllerConfiguration != null) {
            String name = a.dockControllerConfiguration.getShortId();
            if (name != null) {
                return name;
            }
        }
        return agentId;
    }

    /** Returns true if there are more commands to be sent to the agent. */
    public boolean hasPendingCommands() {
        return !newCommands.isEmpty();
    }

    public boolean isSubscribed() {
        return currentSubscription != null;
    }

    public void extendForRenumeration() {
        ExternalAgentResource.ExternalAgentSubscription s = currentSubscription;
        if (s != null) {
            s.extendForRenumeration();
        }
    }

    /**
     * Returns the details of the key expected to be verified next to this session, or throws an
     * exception if the request lacks a device ID or purpose
     */
    public GenerateKeySpecAdto getExpectedKeySpec(ExternalAgentDeviceCsrAdto request) {
        synchronized (pendingKeySpecs) {
            // The null check runs before the lookup, so a request missing either field gets a 400
            // response instead of building a key such as "null/…".
            if (request.did == null || request.purpose == null) {
                throw new WebApplicationException("Cannot verify key spec, missing token in request", Response.Status.BAD_REQUEST);
            }
            // remove means each stored spec can be claimed only once; a second request for the
            // same device and purpose, or one never set, gets null.
            return pendingKeySpecs.remove(pendingKeySpecsKey(request.did, request.purpose));
        }
    }

    public void setExpectedKeySpec(String did, GenerateCertificatePurpose purpose, GenerateKeySpecAdto expectedKeySpec) {
        synchronized (pendingKeySpecs) {
            // A later call with the same device ID and purpose replaces the earlier spec.
            pendingKeySpecs.put(pendingKeySpecsKey(did, purpose), expectedKeySpec);
        }
    }

    public String pendingKeySpecsKey(String did, GenerateCertificatePurpose purpose) {
        // Joins the device ID and the purpose's string form with a slash, for example device "d1"
        // gives "d1/" followed by the purpose.
        return did + "/" + purpose;
    }

    public boolean isCompanionApp() {
        // True only for a registered agent whose type is vbcompanion; false before registration.
        return registeredAgent != null && registeredAgent.agentType == ExternalAgentType.vbcompanion;
    }

    public PushUploadFile getPushUpload(String pushId) {
        synchronized (pendingPushUploads) {
            return pendingPushUploads.get(pushId);
        }
    }

    /**
     * The parameter is called eventId but it keys the same map that createPushUpload fills by
     * fileId.
     */
    public void removePushUpload(String eventId) {
        synchronized (pendingPushUploads) {
            pendingPushUploads.remove(eventId);
        }
    }

    public PushUploadFile createPushUpload(String did, 
                                           String fileId,
                                           ExternalAgentFileAdto file,
                                           ExternalAgentFilePushMetadataAdto metadata)
                    throws PushUploadFile.PushUploadSetupException {
        synchronized (pendingPushUploads) {
            // A new declaration for a file ID that is already pending tears the old upload down
            // before the new one is created and stored under that ID.
            PushUploadFile event = pendingPushUploads.get(fileId);
            if (event != null) {
                event.tearDown("new push upload declared", null);
            }

            event = deviceManager.getPushUploadManager().createNewUpload(did, file, metadata);
            pendingPushUploads.put(fileId, event);
            return event;
        }
    }
}
