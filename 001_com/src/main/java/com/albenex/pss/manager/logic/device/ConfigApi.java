/*
 * ConfigApi only wraps the nested ConfigurationProvider interface, a set of getters over one
 * device's settings: capabilities, profile, hardware and firmware, companion-app server settings,
 * the current device API key, Wi-Fi networks and static IP, time zones, APNs and several feature
 * switches. Callers read everything through these methods, so each implementation decides where
 * the values come from.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.config.DeviceOperatorCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.PssFirmwareCdto;
import com.albenex.pss.manager.config.PssHardwareCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.TimeZoneCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public class ConfigApi {
    public interface ConfigurationProvider {

        DeviceCapabilities deviceCaps();

        DeviceProfileCdto deviceProfile();
        /**
         * Boolean rather than boolean, so an implementation may return null besides true or false.
         */
        Boolean deviceProfileDefault();

        boolean useHardBurnin();
        GlobalDeviceProfile globalDeviceProfile();
        PssHardwareCdto getHardware();
        PssFirmwareCdto getFirmware();
        String localBasestationUuid();
        boolean hasMobileAppType(MobileAppType mobileApp);
        boolean companionAppShowIframesOnly();

        /**
         * Same signature as CompanionAppLogic.getCompanionAppServerSettings, which builds the
         * bundle from an auth mode and an operator name.
         */
        CompanionAppDeviceInfo getCompanionAppServerSettings(MobileAppAuthMode authMode, String operatorName);

        String getApplicationVersionLabel();
        ApiKeyCdto getCurrentDeviceApiKey();
        boolean isServiceRequired();

        Instant getUserAffinityStartTime();

        boolean hasAffinityWithUser(DeviceOperatorCdto user);

        String getTimecodeTrackConfig();

        DeviceCdto getDevice();

        JsonObject getConfigMetadata();

        WifiProfileCdto wifiProfile();
        List<WifiNetworkWithStaticIpCdto> userNetworks();

        StaticIpAddressConfigCdto staticIpConfig();

        /**
         * Boxed like deviceProfileDefault, so null is a possible result besides true or false.
         */
        Boolean wifiProfileDefault();

        boolean useSsidApostropheSubstitution();

        byte[] getEstateBleKey();

        TimeZoneCdto getDefaultTimezone();

        SimpleTimeZoneDatabaseAdto getTimeZoneDatabase(String version);

        List<ApnAdto> getApns();

        UUID getParGroupKey();

        boolean showOperatorNameOnLcd();

        boolean enableTwoWayAudioAutoGainControl();

        boolean hasRoutineRecording();
    }
}
