package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.vma.VmaConfigurationAdaptor;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.DeviceDownloadUnverifiedWarning;

/** Handles the detection of an untrusted agent, locking it out if required */
public class ExternalAgentSecurityStateMachine {
    /**
     * Lock state is cached in lockedCached and reset by updateStatusForIdleConnectedState, so each
     * idle-connected transition re-evaluates trust once and later isClientTrusted calls reuse the
     * result.
     */
    private final ExternalAgentDeviceController controller;
    private final Logic logic;
    private final Object mutex = new Object();

    // true if locked, false otherwise
    private Boolean lockedCached;

    public ExternalAgentSecurityStateMachine(ExternalAgentDeviceController controller, Logic logic) {
        this.controller = controller;
        this.logic = logic;
    }

    // Warn against validation failure if agent isn't trusted. Return true if warning
    // set, false otherwise.
    public boolean updateStatusForIdleConnectedState() {
        synchronized (mutex) {
            // Clearing the cache first forces a fresh evaluation, so a changed configuration or
            // security evaluation is picked up on every idle-connected update.
            lockedCached = null;
            if (isClientTrusted()) {
                return false;
            }
        }
        // The warning is applied outside the mutex; a null controller means there is no device to
        // mark, so no warning is reported.
        DeviceController deviceController = controller.getController();
        if (deviceController == null) {
            return false;
        }
        deviceController.getStatus().setSessionStatus(DeviceStatus.Session.Untrusted, false);
        deviceController.addCannotDownloadWarning(
                        new DeviceDownloadUnverifiedWarning(DeviceShim.createFromController(deviceController),false));
        return true;
    }

    // Evaluates and caches the lock state within the mutex
    public boolean isClientTrusted() {
        boolean isTrusted;
        synchronized (mutex) {
            // Null means not yet evaluated since the last reset; a Boolean is used so that state
            // differs from a cached false.
            if (lockedCached == null) {
                lockedCached = evaluateClientLocked();
            }
            isTrusted = !lockedCached;
        }
        return isTrusted;
    }

    // Do the actual evaluation within the mutex
    private boolean evaluateClientLocked() {
        VmaConfigurationAdaptor vmaConfigurationAdaptor = logic.vmaLogic().getConfigurationAdaptor();
        // When locking is disabled in the VMA configuration, every client counts as unlocked
        // whatever its verification result.
        if (!vmaConfigurationAdaptor.shouldLockClientsWithFailedServerToClientVerification()) {
            return false;
        }
        ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation evaluation = controller.getSecurityEvaluation();
        // Any status other than SUCCESS locks the client, so new failure or pending statuses lock
        // by default.
        return evaluation.serverToClientEvaluation().status() != ExternalAgentSecurityEvaluator.AgentSecurityReportStatus.SUCCESS;
    }
}
