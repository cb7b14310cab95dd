package com.albenex.pss.manager.logic.device;

import java.time.Instant;

/**
 * Represents the sources that can initiate the touch-assignment process.
 *
 */
public interface TouchAssignInitiator {
    String getName();
    
    Instant getStartTime();
    
    /**
     * Whether the assigning interface which has initiated this particular event can process the device in question.
     */
    boolean isDeviceInScope(DeviceController device);
    
    /** Milliseconds relative to start that the list of currently unassigned badges is sent. */
    long getCollectBadgeTimeoutMs();

    /** Whether the assigning interface which has initiated this particular event is local. */
    boolean isLocal();

    /** User has scanned a tag and the device was assigned to the badge */
    void notifyAssignSuccessful();

    /** User's tag was not recognised */
    void notifyFailed();
    
    /** User removed the device that was assigned after the "assign success" message was trigger, with no intent to unassign it. */
    void notifyBadgeRemoved(DeviceController device);
    
    /**
     * User has removed the device that was assigned after the "removed" message was triggered and wishes to cancel out of the assignment.
     */
    void notifyBadgeReturned(DeviceController device);

    /**
     * Device record is assigned to the selected badge
     * and the list of available devices (if any) should be forgotten.
     */
    void notifySuccess();

}
