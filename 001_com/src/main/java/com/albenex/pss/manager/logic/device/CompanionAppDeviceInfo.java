/*
 * Holds a device's server-side companion app configuration as public fields and converts it into
 * the server-settings transfer object. toServerSettingsAdto spreads the fields over top-level
 * settings, a video opaque holding the media properties, and a config opaque holding agent and
 * display options. configHash, configUpdateTime, estateKeyEntityId, ble and caWifiConfig are not
 * copied into that result. The static helper decides whether access point mode applies.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.dto.CompanionAppSecurityConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppServiceSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppConfigOpaqueAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppMediaPropertyTemplate;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppServerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppSslConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppVideoOpaque;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/*
 * Server side companion app configuration of a device.
 */
public class CompanionAppDeviceInfo {

    public boolean enabled;
    public String permissions;
    /**
     * Starts empty; if reassigned to null, the list copy in toServerSettingsAdto throws
     * NullPointerException.
     */
    public List<CompanionAppMediaPropertyTemplate> properties = new ArrayList<>();
    /**
     * Passed by reference into the settings object, so that object and this one share the same
     * security instance.
     */
    public CompanionAppSecurityConfigAdto security = new CompanionAppSecurityConfigAdto();
    public CompanionAppSslConfigAdto ssl;
    public BleCompanionAppServiceSettingsAdto ble;
    public boolean iframesOnly;
    public DevagentConfigurationAdto devAgentConfiguration;
    public String publicKeyOpaque;
    public String configHash;
    public Instant configUpdateTime;
    public Long estateKeyEntityId;
    public boolean enableAgentLocation;
    public boolean enableAgentLiveStream;
    public boolean permissionToAllowStreaming;
    public CompanionAppWifiConfigHolder caWifiConfig;
    public boolean verifyClientCertificates;
    public String watermarkConfigOpaque;
    public String operatorName;

    public CompanionAppServerSettingsAdto toServerSettingsAdto() {

        CompanionAppServerSettingsAdto adto = new CompanionAppServerSettingsAdto();
        adto.enable = enabled;
        adto.permissions = permissions;

        CompanionAppVideoOpaque opaque = new CompanionAppVideoOpaque();
        // A new list is made, so later adding or removing properties here does not change the
        // returned settings, though the property objects are shared.
        opaque.properties = new ArrayList<>(properties);
        adto.opaque = opaque;

        // Security and ssl are handed over as the same objects, not copies.
        adto.security = security;
        adto.ssl = ssl;
        adto.iframesOnly = iframesOnly;
        adto.verifyClientCertificates = this.verifyClientCertificates;

        // Agent-related options go into a separate config opaque, apart from the video properties.
        CompanionAppConfigOpaqueAdto caOpaque = new CompanionAppConfigOpaqueAdto();
        caOpaque.devAgentConfiguration = this.devAgentConfiguration;
        caOpaque.publicKeyOpaque = this.publicKeyOpaque;

        caOpaque.enableAgentLocation = this.enableAgentLocation;
        caOpaque.enableAgentLiveStream = this.enableAgentLiveStream;
        caOpaque.permissionToAllowStreaming = this.permissionToAllowStreaming;
        caOpaque.watermarkConfigOpaque = this.watermarkConfigOpaque;
        caOpaque.operatorName = this.operatorName;

        adto.configOpaque = caOpaque;
        return adto;
    }

    public static boolean isAccessPointModeEnabled(CompanionAppDeviceInfo caInfo) {
        // Returns false for null info or a disabled companion app without consulting the Wi-Fi
        // holder; otherwise the holder's check on caWifiConfig, which may be null, decides.
        return caInfo != null && caInfo.enabled && CompanionAppWifiConfigHolder.isAccessPointModeEnabled(caInfo.caWifiConfig);
    }
}
