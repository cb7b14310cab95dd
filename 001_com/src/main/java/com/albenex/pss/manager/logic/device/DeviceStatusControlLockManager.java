package com.albenex.pss.manager.logic.device;

/**
 * Hands out device status control locks.
 */
public interface DeviceStatusControlLockManager {
    /**
     * Requests a device status control lock. Eventually, the lock's listener is notified whether
     * or not it was granted.
     */
    DeviceStatusControlLock requestLock(String remoteAddress, String lockOwner, String reason, boolean reportState);
}
