package com.albenex.pss.manager.logic.dockcontroller;

import java.util.EventListener;

/**
 * Listener told once an upgrade ends, whether it succeeded or failed.
 */
public interface DockControllerUpgradeCompletionListener extends EventListener {

    /**
     * Called when a dockcontroller upgrade is completed or failed.
     * @param shortId The short id of the dockcontroller that was running the upgrade
     * @param error The error that occurred during the upgrade
     */
    void dockControllerUpgradeComplete(String shortId, DockControllerUpgradeError error);

}
