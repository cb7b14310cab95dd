/*
 * Shows the device agent configuration from the settings, with whether WiFi profiles are
 * replicated and whether the configuration may be exported.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class DevagentConfigurationSettingsAdto extends BaseSettingsAdto {

    public DevagentConfigurationAdto config;
    public boolean isReplicatingWifiProfiles;
    public boolean canExportConfig;

    public DevagentConfigurationSettingsAdto(Settings systemSettings, boolean readOnly, boolean canExportConfig) {
        super(systemSettings, readOnly);
        this.config = systemSettings.getStreamingServerConfig();
        // True only for a VDS central manager that also replicates WiFi profiles; the replicate
        // flag is not read otherwise.
        isReplicatingWifiProfiles = systemSettings.isVdsCentralManager() && systemSettings.getVdsReplicateWifiProfiles();
        this.canExportConfig = canExportConfig;
    }

}
