/*
 * Represents one RFID badge swipe reported through an external agent session and acts as the
 * initiator of a touch-assign flow. The flow's notify callbacks are each turned into an
 * UpdateRfidState command sent back on that session. A done flag stops further commands after a
 * terminal state has been sent, after any send that does not succeed, or after cancel. Devices
 * count as in scope when they sit on the same dock controller or read RFID through it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.rfid.adto.RfidState;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutor;

import java.time.Instant;

public class ExternalAgentRfidSwipeEvent implements TouchAssignInitiator<DeviceController> {

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentSession session;
    private final DockControllerController dockController;
    private final String dcDid;
    private final TracingExecutor executor;
    private final Instant startTime;

    /**
     * Once true it is never set back to false, so this object sends nothing more after it is set.
     */
    private boolean done;

    public ExternalAgentRfidSwipeEvent(ExternalAgentSession session, DockControllerController dockController, TracingExecutor executor) {
        this.session = session;
        this.dockController = dockController;
        this.executor = executor;
        // "?" is only a placeholder for the identifier. With a null dock controller, getName
        // reports "server" and no device is ever in scope.
        this.dcDid = dockController == null ? "?" : dockController.getDid();
        this.startTime = DateUtil.getInstant();
    }

    public void cancel() {
        done = true;
    }

    // implements TouchAssignInitiator<DeviceController>

    @Override
    public String getName() {
        return dockController == null ? "server" : dockController.toString();
    }

    @Override
    public Instant getStartTime() {
        return startTime;
    }

    @Override
    public boolean isDeviceInScope(DeviceController device) {
        DockControllerController deviceDc = device.getDockController();
        // Example: a device on another dock controller whose getUseRfidReaderFrom equals this
        // dcDid is in scope, because it shares this reader.
        return dockController != null && deviceDc != null &&
                (deviceDc == dockController || StringUtil.areEqual(dcDid, deviceDc.getUseRfidReaderFrom()));
    }

    @Override
    public long getCollectBadgeTimeoutMs() {
        // The flow is given 15 seconds to collect the badge.
        return 15000L;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void notifyAssignSuccessful() {
        // Success is not terminal, so later badge-removed or badge-returned updates can still be
        // sent.
        sendCommand(RfidState.SUCCESS, false);
    }

    @Override
    public void notifyFailed() {
        sendCommand(RfidState.FAIL, true);
    }

    @Override
    public void notifyBadgeRemoved(DeviceController device) {
        sendCommand(RfidState.REMOVED, true);
    }

    @Override
    public void notifyBadgeReturned(DeviceController device) {
        sendCommand(RfidState.RETURNED, true);
    }

    @Override
    public void notifySuccess() {
        LOG.warn("notifySuccess(): Not implemented");
        // A success reported this way reaches the agent as a terminal FAIL.
        sendCommand(RfidState.FAIL, true);
    }

    private void sendCommand(RfidState state, boolean terminal) {
        if (!done) {
            ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.UpdateRfidState(state);
            session.sendCommand(new ExternalAgentCommand(executor, cmd) {
                @Override
                public void finished(ExternalAgentCommand.Result result, ExternalAgentCommandResponseAdto response) {
                    // Any result other than SUCCESS stops all later updates, including
                    // non-terminal ones.
                    if (result != ExternalAgentCommand.Result.SUCCESS) {
                        done = true;
                    }
                }
            });
            // A terminal state sets done right after the command is queued, whatever the command's
            // later result.
            if (terminal)
                done = true;
        }
    }
}
