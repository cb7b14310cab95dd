/*
 * Hands out per-device status control locks, keeping at most one owner and one waiting requestor
 * per device id. A request on a free device is granted at once. On a held device it is abandoned
 * at once, unless it asks to interrupt: then it replaces any waiting requestor, which is
 * abandoned, and asks the current owner to release. When the owner releases, the waiting requestor
 * becomes the owner.
 */
package com.albenex.pss.manager.logic.device;

import java.util.HashMap;

public class CoreDeviceStatusControlLockManager implements DeviceStatusControlLockManager {

    private static class DeviceEntry {
        private DeviceStatusControlLockImpl requestor;
        private DeviceStatusControlLockImpl owner;

        public DeviceStatusControlLock requestLock(final String description, final boolean interruptExisting) {
            // The anonymous subclass sends each lock's release back to this entry, so a waiting
            // requestor can be promoted.
            final DeviceStatusControlLockImpl newRequestor = new DeviceStatusControlLockImpl(description,
                    interruptExisting) {
                @Override
                protected void notifyLockRelease() {
                    DeviceEntry.this.lockRelease(this);
                }
            };
            DeviceStatusControlLockImpl abandonedRequestor = null;
            DeviceStatusControlLockImpl interruptedOwner = null;
            boolean granted = false;
            // Owner and requestor change only under the entry's monitor, while the abandoned,
            // requestRelease and granted callbacks run after the monitor is left.
            synchronized (this) {
                if (owner == null) {
                    owner = newRequestor;
                    granted = true;
                } else {
                    if (interruptExisting) {
                        abandonedRequestor = requestor;
                        interruptedOwner = owner;
                        requestor = newRequestor;
                    } else {
                        newRequestor.abandoned();
                    }
                }
            }
            if (abandonedRequestor != null) {
                abandonedRequestor.abandoned();
            }
            if (interruptedOwner != null) {
                interruptedOwner.requestRelease();
            }
            if (granted) {
                newRequestor.granted();
            }
            return newRequestor;
        }

        void lockRelease(final DeviceStatusControlLockImpl lock) {
            DeviceStatusControlLockImpl granted = null;
            synchronized (this) {
                // A requestor released before it was granted just leaves the wait slot.
                if (requestor == lock) {
                    requestor = null;
                }
                if (owner == lock) {
                    // Promotes the waiting requestor, which may be null and then leaves the device
                    // free.
                    granted = owner = requestor;
                    requestor = null;
                }
            }
            if (granted != null) {
                granted.granted();
            }
        }
    }

    /**
     * Entries are created on demand and never removed here; the map is guarded by synchronizing on
     * the map itself.
     */
    private HashMap<String, CoreDeviceStatusControlLockManager.DeviceEntry> devices = new HashMap<>();

    @Override
    public DeviceStatusControlLock requestLock(final String did, final String agentId, final String description,
            final boolean interruptExisting) {

        CoreDeviceStatusControlLockManager.DeviceEntry e;
        synchronized (devices) {
            e = devices.get(did);
            if (e == null) {
                e = new DeviceEntry();
                devices.put(did, e);
            }
        }
        // Locking happens on the entry outside the map's monitor, so a wait on one device does not
        // hold up others.
        return e.requestLock(description, interruptExisting);
    }

}
