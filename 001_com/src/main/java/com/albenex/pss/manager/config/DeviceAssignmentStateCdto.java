/*
 * Lists the device assignment states and tags each one with whether it is a touch assignment.
 */
package com.albenex.pss.manager.config;

public enum DeviceAssignmentStateCdto {

    UNASSIGNED(false),
    SINGLE_TOUCH_POOL(true),
    SINGLE_TOUCH_ALLOCATED(true),
    SINGLE_TOUCH_MASS(true),
    SINGLE_MANUAL(false),
    PERMANENT(false),
    ALLOCATED(false),
    ESIM_PROVISIONING(false);
    /**
     * True only for the three SINGLE_TOUCH states; every other state passes false.
     */
    private final boolean touchAssign;

    private DeviceAssignmentStateCdto(boolean touchAssign) {
        this.touchAssign = touchAssign;
    }

    public boolean isTouchAssign() {
        return touchAssign;
    }

}
