/*
 * Enumerates how a device is assigned, each constant carrying a display label, allocated,
 * single-trip and touch-assign flags, and the audit event and message used when the device undocks
 * in that state. computeTouchAssignedState and the static computeManualAssignState choose the next
 * state. computeAction turns a move from the current state to a new one into the
 * DeviceAssignmentAction to perform, or into null when none is needed.
 */
package com.albenex.pss.manager.model;

public enum DeviceAssignmentState {

  UNASSIGNED("unassigned", false, false, false,
          AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED, "unassigned"),

  SINGLE_TOUCH_POOL("single issue; touch assigned", false, true, true,
          AuditEntry.EventType.DEVICE_UNDOCK_POOL, "single trip; touch assigned"),

  SINGLE_TOUCH_ALLOCATED("permanent allocation; touch assigned", true, true, true,
          AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED, "allocated; touch assigned"),

  SINGLE_TOUCH_MASS("single issue; mass assign", false, true, true,
          AuditEntry.EventType.DEVICE_UNDOCK_MASS, "single trip; mass assigned"),

  SINGLE_MANUAL("single issue; manual", false, true, false,
          AuditEntry.EventType.DEVICE_UNDOCK_MANUAL, "single trip; manually assigned"),

  PERMANENT("permanent issue", false, false, false,
          AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT, "permanently assigned"),

  ALLOCATED("permanent allocation", true, false, false,
          AuditEntry.EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, "allocated; not ready for use"),

  ESIM_PROVISIONING("esim provisioning", false, true, false, AuditEntry.EventType.DEVICE_UNDOCK_ESIM_PROVISION, "esim provisioning");

  /**
   * Human-readable label returned by toString; the built-in name() still gives the constant name,
   * so valueOf(toString()) does not round-trip.
   */
  private final String name;
  /**
   * True only for SINGLE_TOUCH_ALLOCATED and ALLOCATED.
   */
  private final boolean allocated;
  /**
   * True for the four SINGLE_* constants and ESIM_PROVISIONING.
   */
  private final boolean singleTrip;
  /**
   * True only for the three SINGLE_TOUCH_* constants.
   */
  private final boolean touchAssign;
  private final AuditEntry.EventType undockEvent;
  private final String undockMessage;

  DeviceAssignmentState(String name, boolean allocated, boolean singleTrip, boolean touchAssign, AuditEntry.EventType undockEvent, String undockMessage) {
    this.name = name;
    this.allocated = allocated;
    this.singleTrip = singleTrip;
    this.touchAssign = touchAssign;
    this.undockEvent = undockEvent;
    this.undockMessage = undockMessage;
  }

  @Override
  public String toString() {
    return name;
  }

  public boolean isAllocated() {
    return allocated;
  }

  public boolean isSingleTrip() {
    return singleTrip;
  }

  public boolean isTouchAssign() {
    return touchAssign;
  }

  public AuditEntry.EventType getUndockEvent() {
    return undockEvent;
  }

  public String getUndockMessage() {
    return undockMessage;
  }

  /**
   * An ALLOCATED device always becomes SINGLE_TOUCH_ALLOCATED whatever the flags. Otherwise
   * massAssign outranks allocateNewDevices, so from UNASSIGNED with both true the result is
   * SINGLE_TOUCH_MASS, with only allocateNewDevices it is SINGLE_TOUCH_ALLOCATED, and with neither
   * it is SINGLE_TOUCH_POOL.
   */
  public DeviceAssignmentState computeTouchAssignedState(boolean allocateNewDevices, boolean massAssign) {
    if (this == ALLOCATED) {
      return SINGLE_TOUCH_ALLOCATED;
    } else if (massAssign) {
      return SINGLE_TOUCH_MASS;
    } else if (allocateNewDevices) {
      return SINGLE_TOUCH_ALLOCATED;
    }
    return SINGLE_TOUCH_POOL;
  }

  /**
   * Any mode without a case throws Error, and a null mode makes the switch throw
   * NullPointerException.
   */
  public static DeviceAssignmentState computeManualAssignState(DeviceAssignmentMode assignmentMode) {
    switch (assignmentMode) {
      case ALLOCATED:
        return ALLOCATED;
      case PERMANENT:
        return PERMANENT;
      case SINGLE:
        return SINGLE_MANUAL;
      default:
        throw new Error("Unknown assignment mode " + assignmentMode);
    }
  }

  /**
   * Returns null both for no change and for a move to UNASSIGNED, so the result alone cannot tell
   * those apart. A null newState throws NullPointerException at the switch, and ESIM_PROVISIONING
   * has no case, so it reaches the Error.
   */
  public DeviceAssignmentAction computeAction(DeviceAssignmentState newState) {
    // Check if the state has changed
    if (this == newState) {
      return null;
    }

    switch (newState) {
      case UNASSIGNED:
        // No action needed for unassignment
        return null;

      case PERMANENT:
        // Permanent device assignment changes are handled the same
        // way for every prior state
        return DeviceAssignmentAction.PERMANENT;

      case SINGLE_MANUAL:
      case SINGLE_TOUCH_MASS:
      case SINGLE_TOUCH_POOL:
        // Single-trip assignment changes are handled the same
        // way for every prior state
        return DeviceAssignmentAction.SINGLE;

      case SINGLE_TOUCH_ALLOCATED:
        // A device that is already allocated only needs assigning
        if (this == ALLOCATED) {
          return DeviceAssignmentAction.ASSIGN_ALLOCATED;
        }
        // Any other prior state, SINGLE_TOUCH_POOL for example, needs allocating as well as
        // assigning.
        return DeviceAssignmentAction.ALLOCATE_AND_ASSIGN;

      // Returned from every other prior state, including SINGLE_TOUCH_ALLOCATED.
      case ALLOCATED:
        return DeviceAssignmentAction.ALLOCATE;

      default:
        // Should never get to this
        throw new Error("Unknown new assignment state " + newState);
    }
  }
}
