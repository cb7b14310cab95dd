/*
 * Callbacks for lock state transitions, plus the executor on which the lock runs those callbacks.
 */
package com.albenex.pss.manager.logic.device;

public interface DeviceStatusControlLockListener {
    void lockAcquired(DeviceStatusControlLock lock);

    void lockReleaseRequested(DeviceStatusControlLock lock);

    void lockFailed(DeviceStatusControlLock lock);

    void lockReleased(DeviceStatusControlLock lock);

    void execute(Runnable runnable);
}
