/*
 * Drives one agent-connected device by re-running, on each kick, a fixed-priority series of
 * sub-state machines chosen by the agent's reported status: connected or unconfigured, error, or
 * disconnected. Sub-machines start work through sendCommand, executeSlowAction, execute or
 * executeLater, and the completion of a blocking command or of the last slow action calls kick
 * again, so progress comes from repeated kicks rather than a loop. The runningBlockingCommand flag
 * and the runningSlowAction counter make kick return early while work is outstanding. A lock must
 * be held before any work, and a final unforced disconnect releases it and reports the controller
 * defunct to the listener. When no step has work, kickConnected works out the displayed session
 * status.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExternalAgentDeviceStateMachine implements ExternalAgentStateMachine {

    private static final Log LOG = Log.makeLog();
    /**
     * How long a temporary session status stays before a timer clears it and a kick works out the
     * status again; used by the one-argument setTempStatus.
     */
    private static final int TMP_STATUS_CLEAR_TIME_MS = 8000;
    private final ExternalAgentDeviceController controller;
    private final ExternalAgentDeviceController.Listener listener;
    /**
     * Set by sendCommand and cleared when its response is handled, or by any kick that sees the
     * agent disconnected; while set, kick returns early unless the agent is disconnected.
     */
    private boolean runningBlockingCommand;
    /**
     * Number of slow actions started by executeSlowAction and not yet finished; kick does nothing
     * in any status while this is above zero.
     */
    private int runningSlowAction;

    /**
     * Starts true and is cleared once an unforced disconnect finishes cleanup, after which kick
     * only records idle and returns.
     */
    private boolean deviceControllerAlive;

    // Set when kick has nothing left to do or the controller is no longer alive; cleared when a kick starts
    boolean lastKickIdle;

    /**
     * Reapplies a temporary session status; kickConnected runs it instead of the normal
     * unconfigured or idle status until it is cleared.
     */
    private Runnable tempStatus;



    /**
     * Sub-state machines built by the factory; all except maintenance, filePush and security
     * receive this object, so they can send commands and request kicks through it.
     */
    final ExternalAgentSavedStatusInDbStateMachine status;
    final ExternalAgentDownloadStateMachine downloads;
    final ExternalAgentFootageSigningCertStateMachine footageSigning;
    final ExternalAgentVmaEnrollStateMachine vmaEnroll;
    final ExternalAgentVmaClientCertStateMachine vmaClientCert;
    final ExternalAgentLockStateMachine lock;
    final ExternalAgentFactoryResetStateMachine factoryReset;
    final ExternalAgentConfigurationStateMachine configuration;
    final ExternalAgentFirmwareUpgradeStateMachine firmwareUpgrade;
    final ExternalAgentFipsStateMachine fips;
    final ExternalAgentDeviceMaintenanceStateMachine maintenance;
    final ExternalAgentRemoteControlStateMachine remoteControl;
    final ExternalAgentFilePushStateMachine filePush;
    final ExternalAgentEsimProvisionStateMachine esimProvision;
    final ExternalAgentRestartStateMachine restart;
    final ExternalAgentSecurityStateMachine security;

    ExternalAgentDeviceStateMachine(ExternalAgentStateMachineFactory factory) {
        controller = factory.getController();
        deviceControllerAlive = true;

        listener = factory.getListener();

        status = factory.createSavedStatusInDbStateMachine(this);
        downloads = factory.createDownloadStateMachine(this);
        footageSigning = factory.createFootageSigningCertStateMachine(this);
        vmaEnroll = factory.createVmaEnrollStateMachine(this);
        vmaClientCert = factory.createVmaClientCertStateMachine(this);
        lock = factory.createLockStateMachine(this);
        factoryReset = factory.createFactoryResetStateMachine(this);
        maintenance = factory.createDeviceMaintenanceStateMachine();
        configuration = factory.createConfigurationStateMachine(this);
        firmwareUpgrade = factory.createFirmwareUpgradeStateMachine(this);
        fips = factory.createFipsStateMachine(this);
        remoteControl = factory.createRemoteControlStateMachine(this);
        filePush = factory.createFilePushStateMachine();
        esimProvision = factory.createEsimProvisionStateMachine(this);
        restart = factory.createRestartStateMachine(this);
        security = factory.createSecurityStateMachine();
    }

    /**
     * Only the configuration machine reacts to a new agent connection.
     */
    void newAgentConnection() {
        configuration.newAgentConnection();
    }

    /**
     * Notifies the sub-machines of a connection in a fixed order; it does not itself kick.
     */
    void connected() {
        factoryReset.connected();
        restart.connected();
        configuration.connected();
        status.connected();
        downloads.connected();
        fips.connected();

        // If docked with an assigned operator and the agent does not automatically reassign, return to base
        if (controller.isDocked() && controller.getAgentAssignedOperator() != null && !controller.getAgentAutoReassign()) {
            configuration.triggerReturnToBase(false,true, false);
        }
    }

    /**
     * Only the download machine has shutdown handling.
     */
    void shutdown() {
        downloads.shutdown();
    }

    /**
     * Public entry point; kicks with logging enabled.
     */
    @Override
    public void kick(String reason) {
        kick(reason, false);
    }

    /**
     * All status changes in one pass are grouped in an update batch, which the try-with-resources
     * closes on every early return as well as at the end.
     */
    void kick(String reason, boolean silent) {
        if (!deviceControllerAlive) {
            lastKickIdle = true;
            return;
        }

        lastKickIdle = false;
        try (DeviceUpdateBatch b = controller.startUpdateBatch()) {

            // The lock is checked before the status is read; AWAIT_LOCK returns with lastKickIdle
            // still false, and results other than the two handled here fall through unchanged.
            ExternalAgentLockStateMachine.LockResult lockResult = lock.acquireLockIfRequired();
            ExternalAgentDeviceStatus status = controller.getAgentStatus();

            boolean forceDisconnect = false;
            switch (lockResult) {
                case AWAIT_LOCK:
                    return;
                // A forced disconnect is treated as DISCONNECTED for this pass, but
                // forceDisconnect is only set when the agent was not already disconnected, so a
                // genuine disconnect takes the normal release path.
                case FORCE_DISCONNECT:
                    if (status != ExternalAgentDeviceStatus.DISCONNECTED) {
                        forceDisconnect = true;
                        status = ExternalAgentDeviceStatus.DISCONNECTED;
                    }
                    break;
            }

            // Upgrade status is processed on every locked pass, before the blocking-command and
            // slow-action gates.
            firmwareUpgrade.processUpgradeStatus();

            // A disconnected pass drops the blocking-command gate, so a disconnected pass is never
            // held up by an outstanding command; its late response is then ignored in sendCommand.
            if (status == ExternalAgentDeviceStatus.DISCONNECTED) {
                runningBlockingCommand = false;
            } else if (runningBlockingCommand) {
                return;
            }

            if (runningSlowAction > 0) {
                return;
            }

            switch (status) {
                case DISCONNECTED:
                    // kickDisconnected returns true while download cleanup is still pending.
                    if (kickDisconnected(reason, forceDisconnect)) {
                        return;
                    }
                    if (forceDisconnect) {
                        // After a forced release, a new kick is queued, so the agent's real status
                        // is evaluated once the lock has been released.
                        execute("force-disconnect", () -> kick("force disconnect"));
                        return;
                    }
                    break;

                case CONNECTED:
                case UNCONFIGURED:
                    if (kickConnected(reason, silent)) {
                        return;
                    }
                    break;

                case ERROR:
                    if (kickError(reason)) {
                        return;
                    }
                    break;

                default:
                    throw new Error("Unknown status");
            }

            // Reached only when the chosen path reported no further work to start.
            lastKickIdle = true;
        }
    }

    /**
     * Assumes the device controller exists; the connected and error paths use it without a null
     * check.
     */
    private DeviceStatus getStatus() {
        DeviceController dc = controller.getController();
        return dc.getStatus();
    }

    /**
     * Tries each step in priority order, and the first that starts work returns true; for example,
     * if a factory reset command is sent, restart and configuration are not considered until that
     * command's response kicks again. Returning false means idle, after which the session status
     * is set.
     */
    private boolean kickConnected(String reason, boolean silent) {
        if (!silent) {
            LOG.info("DEV %s %s kickConnected %s %s", controller.getDid(), reason, controller.getAgentStatus(), downloads.getStateString());
        }

        DeviceController dc = controller.getController();

        // Runs on every connected pass, before any step can return.
        downloads.garbageFileRecords();

        if (status.saveStatusIfRequired()) {
            return true;
        }

        if (factoryReset.sendFactoryResetIfRequired()) {
            return true;
        }

        if (restart.sendRestartIfRequired()) {
            return true;
        }

        if (configuration.sendInitialConfigurationIfRequired()) {
            return true;
        }

        // An unconfigured agent stops here after initial configuration: only download cleanup and
        // a status update happen, and the later steps are skipped.
        if (controller.getAgentStatus() == ExternalAgentDeviceStatus.UNCONFIGURED) {
            if (downloads.cleanupDownloads()) {
                return true;
            }

            if (tempStatus != null) {
                tempStatus.run();
            } else {
                dc.getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.Unconfigured);
                dc.getStatus().restoreDisconnectedStatus(true);
            }
            return false;
        }

        if (remoteControl.sendRemoteControlIfRequired()) {
            return true;
        }

        if (footageSigning.updateFootageSigningKeyIfRequired()) {
            return true;
        }

        if (vmaEnroll.updateEnrollmentAndSecurityModeIfRequired(true)) {
            return true;
        }

        if (vmaClientCert.updateAgentClientCertIfRequired()) {
            return true;
        }

        if (downloads.createMediaFileRecordsIfRequired()) {
            return true;
        }

        if (configuration.configureDeviceIfRequired()) {
            return true;
        }

        if (downloads.downloadIfRequired()) {
            // A failed download still returns true, but the pass is marked idle.
            if (downloads.isFailed()) {
                lastKickIdle = true;
            }
            return true;
        }

        if (firmwareUpgrade.sendFirmwareUpgradeIfRequired()) {
            return true;
        }

        if (fips.sendSetFipsModeIfRequired()) {
            return true;
        }

        // Checked before triggering maintenance
        if (downloads.checkIfAwaitingRecordingCompletionBeforeGoingIdle()) {
            // Returns without sending idle or touching the status, so the current status stays
            // shown while recordings finish.
            return false;
        }

        if (maintenance.checkAndTriggerMaintenanceIfRequired()) {
            return true;
        }

        LOG.info("DEV %s idle", controller.getDid());
        // Idle is sent only if it has not already been sent, is not suppressed and the capability
        // allows it; the call also sets the blocking-command flag, so the next kick waits for its
        // response.
        if (!controller.getIdleSent() && !controller.getSuppressIdle() && controller.isCapabilityAllowed(ExternalAgentCapability.upload_idle)) {
            sendCommand(ExternalAgentCommandAdto.DeviceIdle(controller.getDid()), false, null);
            controller.setIdleSent();
        }

        // Status precedence: suppressed idle, temporary status, reset, restart or security status,
        // service, maintenance, file push, roaming, eSIM provisioning, awaiting operator, docked,
        // then in use.
        if (controller.getSuppressIdle()) {
            getStatus().setSessionStatus(DeviceStatus.Session.FindingFiles, false);
        } else if (tempStatus != null) {
            tempStatus.run();
        } else if (factoryReset.updateStatusForIdleConnectedState() ||
                restart.updateStatusForIdleConnectedState() ||
                security.updateStatusForIdleConnectedState()) {
            // Status set
        } else if (dc.isServiceRequired()) {
            getStatus().setSessionStatus(DeviceStatus.Session.ServiceRequired, false);
        } else if (dc.isMaintenanceRequired()) {
            getStatus().setSessionStatus(DeviceStatus.Session.MaintenanceRequired, false);
        } else {
            DownloadStatus filePushStatus =  filePush.getDownloadStatus();
            DeviceStatus.Session filePushErrorStatus = filePush.getErrorState();
            if (filePushStatus != null) {
                getStatus().setDownloadStatus(filePushStatus);
            } else if (filePushErrorStatus != null) {
                getStatus().setSessionStatus(filePushErrorStatus, false);
            } else if (controller.getRoamingMode().isOffloadOnly()) {
                // Only the two offload-only modes are mapped; any other mode that reports
                // offload-only throws.
                DeviceStatus.Session newRoamingStatus = switch (controller.getRoamingMode()) {
                    case OffloadOnlyIncompatible -> DeviceStatus.Session.RoamingOffloadOnlyIncompatible;
                    case OffloadOnlyIsolated -> DeviceStatus.Session.RoamingOffloadOnlyIsolated;
                    default -> throw new IllegalArgumentException("Unexpected custom status roaming mode: " + controller.getRoamingMode());
                };
                getStatus().setSessionStatus(newRoamingStatus, false);
            } else if (dc.getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING) {
                getStatus().setSessionStatus(DeviceStatus.Session.EsimProvisioning, false);
            } else if (dc.getAssignedOperator() == null) {
                getStatus().setSessionStatus(DeviceStatus.Session.AwaitingOperatorAssignment, false);
            } else if (dc.isDocked()) {
                // A docked device whose assignment is ALLOCATED shows AllocatedUnassigned rather
                // than ReadyForUse.
                if (dc.getDevice().getAssignmentState() == DeviceAssignmentState.ALLOCATED) {
                    getStatus().setSessionStatus(DeviceStatus.Session.AllocatedUnassigned, false);
                } else {
                    getStatus().setSessionStatus(DeviceStatus.Session.ReadyForUse, false);
                }
            } else {
                getStatus().setSessionStatus(dc.isStreaming() ? DeviceStatus.Session.Streaming : DeviceStatus.Session.InUseConnected,false);
            }
        }

        // Auto-upgrade flagging is evaluated only once the device has reached idle.
        firmwareUpgrade.flagForAutoUpgradeIfRequired();

        return false;
    }

    /**
     * Cleans up downloads first, then saves the error status and sends any pending reset or
     * restart, each returning true when it has work; only then is the error code mapped to a
     * status.
     */
    private boolean kickError(String reason) {
        LOG.info("DEV %s %s kickError: %s", controller.getDid(), reason, controller.getError());

        DeviceController dc = controller.getController();

        controller.updateAdvertisedShareableKeyDescription();

        if (downloads.cleanupDownloads()) {
            return true;
        }

        if (status.saveErrorStatusIfRequired()) {
            return true;
        }

        if (factoryReset.sendFactoryResetIfRequired()) {
            return true;
        }

        if (restart.sendRestartIfRequired()) {
            return true;
        }

        // MUTUAL_AUTH_FAILED shows as the WrongKey disconnected status and TLS_FAILED as Locked;
        // any other or missing error shows the Error session status.
        if (controller.getError() != null && controller.getError().errorCode == ErrorAdto.Code.MUTUAL_AUTH_FAILED) {
            dc.getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.WrongKey);
            dc.getStatus().restoreDisconnectedStatus(true);
        } else if (controller.getError() != null && controller.getError().errorCode == ErrorAdto.Code.TLS_FAILED) {
            dc.getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.Locked);
            dc.getStatus().restoreDisconnectedStatus(true);
        } else {
            getStatus().setSessionStatus(DeviceStatus.Session.Error, false);
        }
        return false;
    }

    /**
     * Returns true while download cleanup is unfinished, so the caller ends the pass without
     * releasing the lock.
     */
    private boolean kickDisconnected(String reason, boolean forcedRelease) {
        DeviceController dc = controller.getController();
        LOG.info("DEV %s %s kickDisconnected %s %s %s %s %s", controller.getDid(), reason, controller.getAgentStatus(), downloads.getStateString(), forcedRelease ? "forced" : "-", dc != null ? "DC" : "noDC", lock.hasLock() ? "lock" : "nolock");

        boolean finishedCleanup = !downloads.cleanupDownloads(); // Must call even if lock.hasLock() == false
        // Status and configuration are told of the disconnect on every disconnected pass, not just
        // the first.
        status.disconnected();
        configuration.disconnected();

        // The displayed status is written only when a device controller exists and this machine
        // holds the lock.
        if (dc != null && lock.hasLock()) {
            if (factoryReset.updateStatusForDisconnectedState() ||
                    restart.updateStatusForDisconnectedState() ||
                    firmwareUpgrade.updateStatusForDisconnectedState()) {
                // Status set
            } else {
                dc.getStatus().setDisconnectedStatus(dc.getNotPresentDisconnectedState());
            }

            dc.getStatus().restoreDisconnectedStatus(true);
        }

        if (!finishedCleanup) {
            return true;
        }

        // The lock is released only after cleanup has finished.
        lock.release();

        // A forced release keeps the controller alive so the queued kick can run; an unforced
        // disconnect marks it defunct once and notifies the listener.
        if (!forcedRelease && deviceControllerAlive) {
            deviceControllerAlive = false;
            if (listener != null) {
                listener.controllerDefunct(controller);
            }
        }

        return false;
    }



    /**
     * Sets the blocking flag before sending; the callback logs the result and, only if the flag is
     * still set, handles the response and kicks again.
     */
    @Override
    public void sendCommand(ExternalAgentCommandAdto cmd, boolean expectAbandoned, CommandResponseHandler responseHandler) {
        runningBlockingCommand = true;
        controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
            @Override
            public void finished(ExternalAgentCommand.Result result, ExternalAgentCommandResponseAdto response) {
                StringBuilder resultDesc = new StringBuilder();
                resultDesc.append(result);
                if (response != null && response.error != null) {
                    resultDesc.append(" [");
                    resultDesc.append(response.error);
                    resultDesc.append("]");
                }
                // The expected-abandon marker only changes the log line.
                if (result == Result.ABANDONED && expectAbandoned) {
                    resultDesc.append(" (expected)");
                }

                LOG.info("DEV %s Cmd %s: %s", controller.getDid(), resultDesc, cmd);

                // If a disconnected pass already cleared the flag, the response is only logged: no
                // handler call and no kick.
                if (runningBlockingCommand) {
                    try (DeviceUpdateBatch b = controller.startUpdateBatch()) {
                        runningBlockingCommand = false;
                        boolean responded = false;

                        // Only SUCCESS or FAILED while connected, unconfigured or in error count
                        // as a response, with FAILED passing null; any other result or status
                        // calls handleAbandoned.
                        switch (controller.getAgentStatus()) {
                            case CONNECTED:
                            case UNCONFIGURED:
                            case ERROR:
                                switch (result) {
                                    case SUCCESS:
                                        responded = true;
                                        if (responseHandler != null) {
                                            responseHandler.handleResponse(response);
                                        }
                                        break;
                                    case FAILED:
                                        responded = true;
                                        if (responseHandler != null) {
                                            responseHandler.handleResponse(null);
                                        }
                                        break;
                                }
                                break;
                        }

                        if (!responded) {
                            if (responseHandler != null) {
                                responseHandler.handleAbandoned();
                            }
                        }

                        // Kicks only if a device controller still exists.
                        if (controller.getController() != null) {
                            kick("completed cmd " + cmd.type);
                        }
                    }
                }
            }
        });
    }



    /**
     * The counter rises at once, so the next kick is blocked. The decrement is queued in a
     * separate task from the finally block, so it happens even if the action throws. Example: two
     * actions started gives 2; the first to finish leaves 1 with no kick, and the second reaches 0
     * and kicks.
     */
    void executeSlowAction(String description, Runnable runnable) {
        runningSlowAction++;
        LOG.trace("Started slow action %s", description);

        execute("slow-" + description, () -> {
            try {
                runnable.run();
            } finally {
                execute("done-" + description, () -> {
                    LOG.trace("Completed slow action %s", description);
                    runningSlowAction--;
                    if (runningSlowAction == 0) {
                        kick("completed " + description);
                    }
                });
            }
        });
    }

    boolean isRunningSlowActions() {
        return runningSlowAction > 0;
    }

    /**
     * All scheduled work goes through the controller's executor.
     */
    void execute(String reason, Runnable runnable) {
        controller.execute(reason, runnable);
    }

    /**
     * Returns the future so callers can cancel the delayed task.
     */
    ScheduledFuture<?> executeLater(String reason, Runnable runnable, long delayMs) {
        return controller.schedule(reason, runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    void setTempStatus(DeviceStatus.Session sessionStatus) {
        setTempStatus(sessionStatus, TMP_STATUS_CLEAR_TIME_MS);
    }

    /**
     * Wraps the session status in a runnable that reapplies it on each idle pass.
     */
    void setTempStatus(DeviceStatus.Session sessionStatus, long durationMs) {
        setTempStatus(() -> getStatus().setSessionStatus(sessionStatus, false), durationMs);
    }

    /**
     * Applies the status at once and schedules its clearing. The identity check stops an older
     * timer from clearing a newer status: status A set at 0 ms and B at 5000 ms means A's timer at
     * 8000 ms finds B and does nothing, and B clears at 13000 ms.
     */
    private void setTempStatus(Runnable status, long durationMs) {
        tempStatus = status;
        status.run();
        executeLater("clear-temp-status", () -> {
            if (tempStatus == status) {
                tempStatus = null;
                kick("set temp status");
            }
        }, durationMs);
    }

    boolean hasTempStatus() {
        return tempStatus != null;
    }

    /**
     * Clears the status and kicks immediately so the normal status is worked out again; the
     * pending timer later finds a mismatch and does nothing.
     */
    void clearTempStatus() {
        tempStatus = null;
        kick("clear temp status");
    }

}
