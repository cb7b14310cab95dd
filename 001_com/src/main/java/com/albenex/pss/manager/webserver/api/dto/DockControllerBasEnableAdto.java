/*
 * Wraps one flag asking to turn BAS mode on or off; the no-argument constructor leaves it false.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DockControllerBasEnableAdto {
    public boolean enableBasMode;

    public DockControllerBasEnableAdto() {
    }

    public DockControllerBasEnableAdto(boolean enableBasMode) {
        this.enableBasMode = enableBasMode;
    }
}
