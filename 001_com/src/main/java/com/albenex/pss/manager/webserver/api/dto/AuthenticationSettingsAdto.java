/*
 * Builds the authentication settings view from Settings. The settings and read-only flag go to
 * BaseSettingsAdto. Remote authentication support follows settings.isVdsCentralManager(), and the
 * realm settings are wrapped together with the init settings and the role map keyed by id.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.Map;

public class AuthenticationSettingsAdto extends BaseSettingsAdto {
    public RealmsSettingsSettingsAdto realmSettings;
    public boolean isWindowsAuthSupported;
    public boolean isRemoteAuthSupported;

    public AuthenticationSettingsAdto(Settings settings, InitSettings initSettings, boolean readonly,
            Map<Long, PssRole> roles, boolean isWindowsAuthSupported) {
        super(settings, readonly);
        this.isWindowsAuthSupported = isWindowsAuthSupported;
        this.isRemoteAuthSupported = settings.isVdsCentralManager();
        this.realmSettings = new RealmsSettingsSettingsAdto(settings.getRealmsSettings(), initSettings, roles);
    }
}
