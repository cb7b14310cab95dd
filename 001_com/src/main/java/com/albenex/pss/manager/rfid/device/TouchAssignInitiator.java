/*
 * Contract for an initiator of a touch-assign operation over controllers of type T: name, start
 * time, scope test, badge timeout and outcome notifications.
 */
package com.albenex.pss.manager.rfid.device;

import java.time.Instant;

public interface TouchAssignInitiator<T extends Controller> {

    String getName();

    Instant getStartTime();

    boolean isDeviceInScope(T deviceInScope);

    long getCollectBadgeTimeoutMs();

    boolean isLocal();

    void notifyAssignSuccessful();

    void notifyFailed();

    void notifyBadgeRemoved(T fromDevice);

    void notifyBadgeReturned(T toDevice);

    void notifySuccess();
}
