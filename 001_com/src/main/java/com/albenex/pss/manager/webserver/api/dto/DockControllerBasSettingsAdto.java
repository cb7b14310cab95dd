/*
 * Holds one flag saying whether BAS is enabled, set only through the constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DockControllerBasSettingsAdto {
    public boolean basEnabled;

    public DockControllerBasSettingsAdto(boolean basEnabled) {
        this.basEnabled = basEnabled;
    }
}
