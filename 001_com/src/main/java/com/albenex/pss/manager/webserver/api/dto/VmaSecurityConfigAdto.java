/*
 * Sends the VMA security settings to the web API. The constructor copies the enabled flag and the
 * server and client strictness modes from the settings' VmaSecurityConfig, and it stores three
 * permission flags that the caller has already worked out. The base class receives the settings
 * and the read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VmaSecurityConfig;

public class VmaSecurityConfigAdto extends BaseSettingsAdto {
    public boolean enabled;
    public VmaSecurityConfig.VmaSecurityMode serverStrictness, clientStrictness;

    public boolean canEnableClientServerCertAuth;
    public boolean canViewSystemVmaCA;
    public boolean canConfigureClientStrictMode;

    /**
     * Leaves every field at its Java default.
     */
    public VmaSecurityConfigAdto(){

    }

    public VmaSecurityConfigAdto(Settings settings, boolean readOnly, boolean canEnableClientServerCertAuth, boolean canViewSystemVmaCA, boolean canConfigureClientStrictMode) {
        super(settings, readOnly);
        VmaSecurityConfig vmaSecurityConfig = settings.getVmaSecurityConfig();
        this.enabled = vmaSecurityConfig.enabled;
        this.serverStrictness = vmaSecurityConfig.serverStrictness;
        this.clientStrictness = vmaSecurityConfig.clientStrictness;

        this.canEnableClientServerCertAuth = canEnableClientServerCertAuth;
        this.canViewSystemVmaCA = canViewSystemVmaCA;
        this.canConfigureClientStrictMode = canConfigureClientStrictMode;
    }
}
