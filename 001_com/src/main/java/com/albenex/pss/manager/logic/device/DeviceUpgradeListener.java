package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatus;

import java.util.EventListener;

/**
 * Listener for device upgrade events.
 */
public interface DeviceUpgradeListener extends EventListener {
    /**
     * Handles information about upgrade status.
     */
    void upgradeStatusEvent(UpgradeStatus status);
}
