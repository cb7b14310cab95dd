/*
 * Notified by the device manager when a device controller enters or leaves its device map.
 */
package com.albenex.pss.manager.logic.device;

import java.util.EventListener;

public interface ExternalAgentDeviceManagerListener extends EventListener {
    void deviceControllerAdded(ExternalAgentDeviceController device);
    void deviceControllerRemoved(ExternalAgentDeviceController device);
}
