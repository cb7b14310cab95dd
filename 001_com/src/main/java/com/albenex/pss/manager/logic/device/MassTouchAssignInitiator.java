/*
 * Wraps another touch-assign initiator, passes most calls straight to it, and keeps its own set of
 * devices still waiting. Badge-removed and badge-returned events take the device out of that set.
 * The delegate hears the matching event only when the set becomes empty. Until then, each removal
 * triggers the delegate's success signal, at most once per 200 ms, and extends the touch-assign
 * time of every device still pending. All access to the set is synchronized on the set itself.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * TouchAssignInitiator wrapping a delegate one but only fully succeeding
 * when ALL bound devices have had successful dances.
 * If/when each one is dancened a 'beep' is played.
 */
public class MassTouchAssignInitiator implements TouchAssignInitiator<DeviceController> {
    private final TouchAssignInitiator<DeviceController> initiator;
    private final Collection<DeviceController> devices;
    private final Instant start;
    private Instant lastBeep;

    public MassTouchAssignInitiator(TouchAssignInitiator<DeviceController> initiator, Collection<DeviceController> devices) {
        this.initiator = initiator;
        // The collection is copied into a HashSet, so removals never change the caller's
        // collection and duplicate devices collapse into one entry.
        this.devices = new HashSet<>(devices);
        this.start = DateUtil.getInstant();
    }

    @Override
    public String getName() {
        return "mass assign(" + this.initiator.getName() + ")";
    }

    @Override
    public Instant getStartTime() {
        return this.start;
    }

    @Override
    public boolean isDeviceInScope(DeviceController device) {
        return this.initiator.isDeviceInScope(device);
    }

    @Override
    public long getCollectBadgeTimeoutMs() {
        // This is a fixed 30-second badge-collection timeout that ignores the delegate's value.
        return TimeUnit.SECONDS.toMillis(30);
    }

    @Override
    public boolean isLocal() {
        return this.initiator.isLocal();
    }

    @Override
    public void notifyAssignSuccessful() {
        this.initiator.notifyAssignSuccessful();
    }

    @Override
    public void notifyFailed() {
        this.initiator.notifyFailed();
    }

    @Override
    public void notifyBadgeRemoved(DeviceController device) {
        // Removed and returned events shrink the same set, so the last event of either kind
        // decides which delegate notification fires.
        synchronized (devices) {
            devices.remove(device);

            Instant now = DateUtil.getInstant();
            if (devices.isEmpty()) {
                this.initiator.notifyBadgeRemoved(device);
            } else if (lastBeep == null || lastBeep.isBefore(now.minus(200, ChronoUnit.MILLIS))) {
                // The success signal is throttled: removals at 0, 150 and 250 ms signal at 0 and
                // 250 only, because at 150 the last signal is not yet before 150 - 200 = -50.
                this.initiator.notifyAssignSuccessful();
                devices.forEach(DeviceController::extendTouchAssignTime);
                lastBeep = now;
            }
        }
    }

    @Override
    public void notifyBadgeReturned(DeviceController device) {
        synchronized (devices) {
            devices.remove(device);

            if (devices.isEmpty()) {
                this.initiator.notifyBadgeReturned(device);
            }
        }
    }

    @Override
    public void notifySuccess() {
        this.initiator.notifySuccess();
    }
}
