/*
 * Implements a touch-assign initiator that puts every device in scope, reports itself as local and
 * named "test", and writes each assignment or badge notification to the log rather than acting on
 * it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;

/**
 * Test initiator that accepts every device and logs its notifications.
 */
public class TestTouchAssignInitiator implements TouchAssignInitiator<DeviceController> {

    private static final Log LOG = Log.makeLog();

    /**
     * Captured once at construction, so getStartTime returns the same instant on every call.
     */
    private final Instant start;

    public TestTouchAssignInitiator() {
        this.start = DateUtil.getInstant();
    }

    @Override
    public boolean isDeviceInScope(DeviceController device) {
        // No filtering: every device is in scope.
        return true;
    }

    @Override
    public long getCollectBadgeTimeoutMs() {
        // A fixed 15000 ms, that is 15 seconds, for collecting a badge.
        return 15000l;
    }

    @Override
    public String getName() {
        return "test";
    }

    @Override
    public Instant getStartTime() {
        return start;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void notifyAssignSuccessful() {
        LOG.info("AssignSuccessful");
    }

    @Override
    public void notifyFailed() {
        LOG.info("AssignFailed");
    }

    @Override
    public void notifyBadgeRemoved(DeviceController device) {
        LOG.info("BadgeRemoved");
    }

    @Override
    public void notifyBadgeReturned(DeviceController device) {
        LOG.info("BadgeReturned");
    }

    @Override
    public void notifySuccess() {
        LOG.info("NotifySuccess");
    }

}
