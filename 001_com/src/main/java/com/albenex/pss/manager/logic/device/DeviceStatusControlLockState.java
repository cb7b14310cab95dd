/*
 * Public view of a lock's state; the lock implementation reports abandoned locks as RELEASED.
 */
package com.albenex.pss.manager.logic.device;

public enum DeviceStatusControlLockState {
    WAITING, GRANTED, RELEASE_REQUESTED, RELEASED
}
