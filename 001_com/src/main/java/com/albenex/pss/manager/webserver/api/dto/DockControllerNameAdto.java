/*
 * Pairs a dock controller's short id, exposed as name, with its serial number; both are read once
 * from the controller at construction.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;

public class DockControllerNameAdto {
    public String name;
    public String serialNumber;

    public DockControllerNameAdto(DockControllerController dockController) {
        this.name = dockController.getShortId();
        this.serialNumber = dockController.getSerial();
    }
}
