/*
 * Extends the base settings view with an admin password supplied by the caller. The Settings
 * object and the read-only flag go to the base constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class DeviceSecurityAdto extends BaseSettingsAdto {

    public String adminPassword;

    public DeviceSecurityAdto(Settings settings, boolean pssManagerReadOnly, String adminPassword) {
        super(settings, pssManagerReadOnly);
        this.adminPassword = adminPassword;
    }
}
