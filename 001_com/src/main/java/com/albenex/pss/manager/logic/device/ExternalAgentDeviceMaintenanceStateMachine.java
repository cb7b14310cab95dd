package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditSession;

/**
 * This class implements a state machine which is then used to determine whether the external agent controlled device should be restarted
 * for maintenance or not.
 *
 */

public class ExternalAgentDeviceMaintenanceStateMachine {

	private final ExternalAgentDeviceController controller;
	private final boolean maintenanceOnDock;
	private final boolean maintenanceScheduled;
	private final int exclusionPeriod;

	/** Whether we have checked for maintenance at least once with the current dock connection */
	private boolean hasEvaluatedThisConnection;

	public ExternalAgentDeviceMaintenanceStateMachine(ExternalAgentDeviceController controller, boolean maintenanceOnDock, boolean maintenanceScheduled, int exclusionPeriod) {
		this.controller = controller;
		this.maintenanceOnDock = maintenanceOnDock;
		this.maintenanceScheduled = maintenanceScheduled;
		this.exclusionPeriod = exclusionPeriod;
	}

	/**
	 * Check whether we need to initiate maintenance
	 * @return true if maintenance has been triggered
	 */
	public boolean checkAndTriggerMaintenanceIfRequired() {
		
		DeviceController deviceController = controller.getController();
		
		// Maintenance is only considered while docked, for device types that need it, and when
		// on-dock or scheduled maintenance is enabled.
		if (deviceController.deviceTypeRequiresMaintenance() && ((maintenanceOnDock || maintenanceScheduled) && controller.isDocked())) {
			boolean flaggedForScheduledMaintenance = deviceController.isFlaggedForScheduledMaintenance();

			// Only check for maintenance if the device is flagged for scheduled maintenance via maintenance mode, or the device hasn't been evaluated on this connection yet.
			if (flaggedForScheduledMaintenance || !hasEvaluatedThisConnection) {

				// Set before the time check so an unscheduled device is evaluated at most once per
				// connection even when no maintenance results.
				hasEvaluatedThisConnection = true;

				long now = System.currentTimeMillis();
				long millisSinceMaintenanceLastPerformed = now - deviceController.getLastMaintenanceTime();

				// exclusionPeriod is compared in milliseconds; a scheduled flag bypasses the
				// exclusion period.
				if (flaggedForScheduledMaintenance || millisSinceMaintenanceLastPerformed > exclusionPeriod) {
					//Clear the maintenance flag and record the maintenance time before requesting the restart.
					deviceController.clearScheduledMaintenanceFlag();
					deviceController.setLastMaintenanceTime(now);
					triggerDeviceMaintenance(deviceController);

					return true;
				}
			}
		}

		return false;
	}

	private void triggerDeviceMaintenance(DeviceController deviceController) {
		deviceController.requestRestart(AuditSession.SYSTEM, DeviceController.DeviceRestartReason.MAINTENANCE);
	}

}
