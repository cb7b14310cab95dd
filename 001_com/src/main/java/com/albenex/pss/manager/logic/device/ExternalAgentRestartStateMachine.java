/*
 * Drives one device restart through the states NONE, DESIRED, REQUESTED and AWAIT_REBOOT, then
 * back to NONE. restartRequested marks a restart as wanted and kicks the device state machine.
 * sendRestartIfRequired then sends the Restart command, shows a restart-request session status and
 * arms a 90-second timer that detaches the device if the restart is still unresolved. connected
 * ends the cycle by resetting to NONE and cancelling that timer. The updateStatus methods replace
 * the shown status while the device is expected to be rebooting.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledFuture;

public class ExternalAgentRestartStateMachine {

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentDeviceController controller;
    private final ExternalAgentDeviceStateMachine stateMachine;

    private enum RestartState {
        NONE,
        DESIRED,
        REQUESTED,
        AWAIT_REBOOT
    }

    /**
     * Only the response handler, the timer, connected and the capability check move this away from
     * its current value, and each change back goes through resetState.
     */
    private RestartState restartState = RestartState.NONE;
    /**
     * Non-null only while a timer is armed; the timer clears it itself when it runs.
     */
    private ScheduledFuture<?> stuckInAwaitRebootStateTimeout;

    ExternalAgentRestartStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller) {
        this.stateMachine = stateMachine;
        this.controller = controller;
    }

    /**
     * A fresh connection means the device is back, so the pending timer must be cancelled or it
     * would detach the new connection.
     */
    void connected() {
        resetState();
        if (stuckInAwaitRebootStateTimeout != null) {
            stuckInAwaitRebootStateTimeout.cancel(false);
            stuckInAwaitRebootStateTimeout = null;
        }
    }

    /**
     * Returns true only when it has set the status itself, which happens only in AWAIT_REBOOT.
     */
    boolean updateStatusForIdleConnectedState() {
        if (restartState == RestartState.AWAIT_REBOOT) {
            getStatus().setSessionStatus(DeviceStatus.Session.RestartRequested, false);
            return true;
        } else {
            return false;
        }
    }

    boolean updateStatusForDisconnectedState() {
        if (restartState == RestartState.AWAIT_REBOOT) {
            getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.RestartRequested);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A restart already in progress in any state but NONE blocks a new one, so repeated requests
     * during a restart are ignored.
     */
    boolean isRestartable() {
        return controller.getAgentStatus() != ExternalAgentDeviceStatus.DISCONNECTED && controller.isCapabilityAllowed(ExternalAgentCapability.restart) && restartState == RestartState.NONE;
    }

    void restartRequested() {
        if (isRestartable())
            restartState = RestartState.DESIRED;
        // The kick happens even when the request was refused.
        stateMachine.kick("restart requested");
    }

    boolean sendRestartIfRequired() {
        switch (restartState) {
            case DESIRED:
                // The capability is checked again because it may have been withdrawn between the
                // request and this send.
                if (controller.isCapabilityAllowed(ExternalAgentCapability.restart)) {
                    restartState = RestartState.REQUESTED;
                    getStatus().setSessionStatus(DeviceStatus.Session.RestartRequest, false);
                    stateMachine.sendCommand(
                        ExternalAgentCommandAdto.Restart(controller.getDid()), true,
                        new ExternalAgentStateMachine.CommandResponseHandler() {
                            @Override
                            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                                // The state check keeps a late response from reviving a restart
                                // that the timer or a reconnect has already reset to NONE.
                                if (restartState == RestartState.REQUESTED) {
                                    if (response != null) {
                                        // Any non-null response, whatever its success flag, is
                                        // taken to mean the device is rebooting.
                                        restartState = RestartState.AWAIT_REBOOT;
                                    } else {
                                        // Only a null response is treated as a failed request: the
                                        // cycle resets and a temporary failure status is shown.
                                        resetState();
                                        stateMachine.setTempStatus(DeviceStatus.Session.RestartRequestFailed);
                                    }
                                }
                            }

                            @Override
                            public void handleAbandoned() {
                                // An abandoned command is assumed to have reached the device, so
                                // it also leads to waiting for the reboot.
                                if (restartState == RestartState.REQUESTED)
                                    restartState = RestartState.AWAIT_REBOOT;
                            }
                        });
                    // Cancels any timer left from an earlier restart so that only one timer can
                    // detach the device.
                    if (stuckInAwaitRebootStateTimeout != null) {
                        stuckInAwaitRebootStateTimeout.cancel(false);
                    }
                    // Drop the connection if the device never comes back from the restart
                    stuckInAwaitRebootStateTimeout = stateMachine.executeLater("clear-resartt-stuck", () -> {
                        stuckInAwaitRebootStateTimeout = null;
                        // By the time this runs, a reconnect may have reset the state to NONE; in
                        // that case it does nothing.
                        if (restartState == RestartState.REQUESTED || restartState == RestartState.AWAIT_REBOOT) {
                            LOG.error("DEV %s %s restart response timeout: resetting connection", controller.getDid(), restartState);
                            resetState();
                            controller.deviceDetached(true);
                        }
                    }, 90000L);
                    return true;
                } else {
                    LOG.warn("DEV %s don't have capability for restart", controller.getDid());
                    resetState();
                    // Breaking out of the switch reaches the final return false, so the caller
                    // sees that no command was sent.
                    break;
                }
            case REQUESTED:
                // Returns true while the response is still awaited; AWAIT_REBOOT and NONE fall to
                // the default and return false.
                return true;
            default:
                break;
        }
        return false;
    }

    private DeviceStatus getStatus() {
        DeviceController dc = controller.getController();
        return dc.getStatus();
    }

    private void resetState() {
        restartState = RestartState.NONE;
    }
}
