/*
 * Builds the sub state machines that drive one external agent device, handing each one the same
 * controller and Logic held here. Each create method returns a new instance on every call and
 * caches nothing, so the caller must keep any instance it wants to reuse. Most methods take the
 * owning device state machine so the new machine can act through it; the maintenance, file push
 * and security machines are built without one. The listener is only stored and returned, and no
 * create method passes it on.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;

public class ExternalAgentStateMachineFactory {

    private final ExternalAgentDeviceController controller;
    private final Logic logic;
    /**
     * Kept only for callers through getListener; none of the machines built here receive it.
     */
    private final ExternalAgentDeviceController.Listener listener;

    public ExternalAgentStateMachineFactory(ExternalAgentDeviceController controller, Logic logic,
          ExternalAgentDeviceController.Listener listener) {

        this.controller = controller;
        this.logic = logic;
        this.listener = listener;
    }

    public ExternalAgentDeviceController.Listener getListener() {
        return this.listener;
    }

    public ExternalAgentDeviceController getController() {
        return this.controller;
    }

    public ExternalAgentSavedStatusInDbStateMachine createSavedStatusInDbStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentSavedStatusInDbStateMachine(sm, controller, logic);
    }

    public ExternalAgentDownloadStateMachine createDownloadStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentDownloadStateMachine(sm, controller, logic);
    }

    public ExternalAgentFootageSigningCertStateMachine createFootageSigningCertStateMachine(ExternalAgentDeviceStateMachine sm) {
        // Each call wraps the controller in a new DeviceConfigChangeCommandResponseHandler, so the
        // footage signing, VMA enroll and VMA client cert machines never share a handler instance.
        return new ExternalAgentFootageSigningCertStateMachine(logic, sm, controller,
            new DeviceConfigChangeCommandResponseHandler(controller));
    }

    public ExternalAgentVmaEnrollStateMachine createVmaEnrollStateMachine(ExternalAgentDeviceStateMachine stateMachine) {
        return new ExternalAgentVmaEnrollStateMachine(logic, stateMachine, controller,
            new DeviceConfigChangeCommandResponseHandler(controller));
    }

    public ExternalAgentVmaClientCertStateMachine createVmaClientCertStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentVmaClientCertStateMachine(logic, sm, controller,
            new DeviceConfigChangeCommandResponseHandler(controller));
    }

    public ExternalAgentLockStateMachine createLockStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentLockStateMachine(sm, controller, logic);
    }

    /**
     * The factory reset and restart machines get the device state machine and the controller but
     * no Logic.
     */
    public ExternalAgentFactoryResetStateMachine createFactoryResetStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFactoryResetStateMachine(sm, controller);
    }

    public ExternalAgentDeviceMaintenanceStateMachine createDeviceMaintenanceStateMachine() {
        // The two maintenance flags and the exclusion period are read from Logic when this method
        // runs and are passed in instead of Logic itself, so this machine has no way to look up
        // settings later on its own.
        return new ExternalAgentDeviceMaintenanceStateMachine(
            controller,
            logic.getSettings().isDeviceMaintenanceDockedEnabled(),
            logic.getSettings().isDeviceScheduledMaintenanceEnabled(),
            logic.getInitSettings().getDeviceMaintenanceExclusionPeriod());
    }

    public ExternalAgentConfigurationStateMachine createConfigurationStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentConfigurationStateMachine(sm, controller, logic);
    }

    public ExternalAgentFirmwareUpgradeStateMachine createFirmwareUpgradeStateMachine(
        ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFirmwareUpgradeStateMachine(sm, controller, logic);
    }

    public ExternalAgentFipsStateMachine createFipsStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFipsStateMachine(sm, controller, logic);
    }

    public ExternalAgentRemoteControlStateMachine createRemoteControlStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentRemoteControlStateMachine(sm, controller, logic);
    }

    public ExternalAgentFilePushStateMachine createFilePushStateMachine() {
        // Needs only the controller; neither Logic nor a device state machine is passed in.
        return new ExternalAgentFilePushStateMachine(controller);
    }

    public ExternalAgentEsimProvisionStateMachine createEsimProvisionStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentEsimProvisionStateMachine(sm, controller, logic);
    }

    public ExternalAgentRestartStateMachine createRestartStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentRestartStateMachine(sm, controller);
    }

    public ExternalAgentSecurityStateMachine createSecurityStateMachine() {
        return new ExternalAgentSecurityStateMachine(controller, logic);
    }
}
