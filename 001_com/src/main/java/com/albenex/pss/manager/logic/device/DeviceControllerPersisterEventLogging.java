/*
 * Turns the difference between a device's stored state and its newly reported state into audit log
 * entries. A caller builds an AuditArgs through AuditArgsBuilder. withConnectedState derives four
 * transition flags (dock, undock, connect, disconnect) from a prior and a current
 * DeviceConnectedState, and withMaintenanceRequiredState keeps the maintenance flag only when a
 * dock transition was found. doLogForAuditEvents then writes one entry per set flag through the
 * controller's Logic, in a fixed order: disconnect, undock, undelete, connect, dock, maintenance.
 * Because withMaintenanceRequiredState reads the dock flag, withConnectedState must be called on
 * the builder before it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.Logic;

public class DeviceControllerPersisterEventLogging {

  /**
   * Added after the battery text in the undock message when the last known battery status reports
   * high temperature.
   */
  public static final String HIGH_TEMP_STATE_STRING = "(reduced - high temperature)";

  /**
   * Immutable set of flags and context for one audit pass; the private constructor means it is
   * only built through AuditArgsBuilder.
   */
  static class AuditArgs {
    final AuditLocation oldLocation;
    final AuditUser user;
    final boolean connect;
    final boolean disconnect;
    final boolean dock;
    final boolean undock;
    final boolean undelete;
    final boolean maintenaceRequired;

    private AuditArgs(AuditUser user, AuditLocation oldLocation, boolean connect,
                      boolean disconnect, boolean dock, boolean undock, boolean undelete,
                      boolean maintenanceRequired) {
      this.user = user;
      this.oldLocation = oldLocation;
      this.connect = connect;
      this.disconnect = disconnect;
      this.dock = dock;
      this.undock = undock;
      this.undelete = undelete;
      this.maintenaceRequired = maintenanceRequired;
    }

    static AuditArgsBuilder builder() {
      return new AuditArgsBuilder();
    }
  }

  static class AuditArgsBuilder {
    private boolean connect;
    private boolean disconnect;
    private boolean dock;
    private boolean undock;
    private boolean undelete;
    private boolean maintenanceRequired;
    private AuditLocation oldLocation;
    private AuditUser user;

    AuditArgsBuilder withUndelete(boolean undelete) {
      this.undelete = undelete;
      return this;
    }

    /**
     * Only DOCKED and CONNECTED_IN_USE are tested, so any other state counts as neither. Example:
     * CONNECTED_IN_USE then DOCKED gives dock=true and disconnect=true, with undock and connect
     * false; equal states give all four false.
     */
    AuditArgsBuilder withConnectedState(DeviceConnectedState eitherConnectedState,
                                        DeviceConnectedState currConnectedState) {
      this.dock = (eitherConnectedState != DeviceConnectedState.DOCKED)
              && (currConnectedState == DeviceConnectedState.DOCKED);
      this.undock = (eitherConnectedState == DeviceConnectedState.DOCKED)
              && (currConnectedState != DeviceConnectedState.DOCKED);
      connect = (eitherConnectedState != DeviceConnectedState.CONNECTED_IN_USE)
              && (currConnectedState == DeviceConnectedState.CONNECTED_IN_USE);
      disconnect = (eitherConnectedState == DeviceConnectedState.CONNECTED_IN_USE)
              && (currConnectedState != DeviceConnectedState.CONNECTED_IN_USE);
      return this;
    }

    AuditArgsBuilder withOldLocation(AuditLocation oldLocation) {
      this.oldLocation = oldLocation;
      return this;
    }

    AuditArgsBuilder withUser(AuditUser operatorAuditUser) {
      this.user = operatorAuditUser;
      return this;
    }

    /**
     * Setters that were never called leave their flags false and their references null.
     */
    AuditArgs build() {
      return new AuditArgs(user, oldLocation, connect, disconnect, dock, undock, undelete,
              maintenanceRequired);
    }

    /**
     * Example: maintRequired=true with no dock transition, or with withConnectedState not yet
     * called, gives false, so maintenance is only logged on the docking pass.
     */
    AuditArgsBuilder withMaintenanceRequiredState(boolean maintRequired) {
      this.maintenanceRequired = this.dock && maintRequired;
      return this;
    }
  }

  /**
   * The flags are independent, so one call can write several entries. Disconnect and undock use
   * the old location because the device has left it, while connect, dock and maintenance use the
   * device's current location.
   */
  static void doLogForAuditEvents(Device dbPersistedDevice, Device actualDevice,
                                  DeviceController controller,
                                  DeviceControllerPersisterEventLogging.AuditArgs audit) {
    Logic logic = controller.getLogic();

    if (audit.disconnect) {
      AuditEntry event = AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_DISCONNECT,
              AuditSession.SYSTEM, dbPersistedDevice, audit.user, "Device disconnected",
              audit.oldLocation);
      logic.log(event);
    }
    if (audit.undock) {
      // The undock text and event type come from the newly reported assignment state, not the
      // stored one.
      doAuditUndockForDevice(dbPersistedDevice, controller, actualDevice.getAssignmentState(),
              audit.user, audit.oldLocation);
    }
    if (audit.undelete) {
      String reason =
              "Rediscovered device  " + actualDevice.getShortId();
      // Unlike the other entries, undelete is logged with a null session and a null user, at the
      // controller's location.
      AuditEntry event = AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_UNDELETE, null,
              dbPersistedDevice, null, reason, controller.getAuditLocation());
      logic.log(event);
    }

    if (audit.connect) {
      AuditEntry event = AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_CONNECT,
              AuditSession.SYSTEM, dbPersistedDevice, audit.user, "Device connected",
              actualDevice.getLocation());
      logic.log(event);
    }

    if (audit.dock) {
      AuditEntry event = AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_DOCK,
              AuditSession.SYSTEM, dbPersistedDevice, audit.user, "Device docked",
              actualDevice.getLocation());
      logic.log(event);
    }

    if (audit.maintenaceRequired) {
      AuditEntry event = AuditLog.deviceEvent(
              AuditEntry.EventType.DEVICE_MAINTENANCE_REQUIRED, AuditSession.SYSTEM, dbPersistedDevice,
              audit.user, String.format("Device maintenance required : %s",
                      dbPersistedDevice.getSelfDiagnosedErrors().asCodeKeyList()),
              actualDevice.getLocation());
      logic.log(event);
    }
  }

  /**
   * Builds text such as "Device undocked (<state's undock message>) [bat: 42%]". The event type
   * comes from the assignment state, and the operator is left off when the device is UNASSIGNED.
   */
  private static void doAuditUndockForDevice(Device device, DeviceController dc,
                                             DeviceAssignmentState state, AuditUser user,
                                             AuditLocation location) {
    String text = String.format("Device undocked (%s) [%s]",
            state.getUndockMessage(),
            formBatteryStateStringForUndock(dc.getChargeStatus()));
    AuditUser operator = (state == DeviceAssignmentState.UNASSIGNED) ? null : user;
    AuditEntry event = AuditLog.deviceEvent(state.getUndockEvent(), AuditSession.SYSTEM, device,
            operator, text, location);
    dc.getLogic().log(event);
  }

  private static String formBatteryStateStringForUndock(ChargeStatusController charge) {
    BatteryStatus status = charge.getLastKnownBatteryStatus();
    StringBuilder stateString = new StringBuilder();
    stateString.append("bat: ").append(getChargePercent(status));
    if (status.isHighTemp()) {
      stateString.append(" ").append(HIGH_TEMP_STATE_STRING);
    }
    return stateString.toString();
  }

  /**
   * Checked in order: charged gives "100%", then a reported percentage (42 gives "42%"), then a
   * present charger gives "Charging", and otherwise "Unknown".
   */
  private static String getChargePercent(BatteryStatus batteryStatus) {
    if (batteryStatus.isCharged()) {
      return "100%";
    }
    Integer reported = batteryStatus.getPercentage();
    return (reported != null) ? (reported + "%")
            : (batteryStatus.isChargerPresent()) ? "Charging" : "Unknown";
  }
}
