/*
 * Fills an outgoing device configuration for a VT-profile device. writePss3Settings always
 * replaces the device-specific settings block with one built from the profile's recording-alarm
 * and audio options. It adds wireless settings only when a Wi-Fi profile is supplied. The helpers
 * are static and keep no state, so each can be called on its own for a profile.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.deviceprofile.VTDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.Pss3AvSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.Pss3SettingsAdto;
import com.albenex.pss.uifsm.DeviceUiTimeouts;

import java.util.List;

public class Pss3SettingsWriter {

    static void writePss3Settings(
            ConfigApi.ConfigurationProvider configurationProvider,
            List<WifiNetworkWithStaticIpCdto> userSsids,
            StaticIpAddressConfigCdto staticIpConfig,
            VTDeviceProfileConfiguration deviceProfile,
            WifiProfileCdto wifiProfile,
            DevagentConfigurationHolder devAgentConfig,
            DeviceConfigurationAdto configurationChanges
    ) throws Error {
        // A new settings object is created on every call, so any hipssSettings already present on
        // configurationChanges is discarded.
        configurationChanges.hipssSettings = new Pss3SettingsAdto();
        configurationChanges.hipssSettings.ui = getAlarmSettings(deviceProfile);
        configurationChanges.hipssSettings.av = getAvSettings(deviceProfile);
        // Without a Wi-Fi profile, configurationChanges.wireless keeps whatever value it already
        // had.
        if (wifiProfile != null) {
            configurationChanges.wireless = WirelessSettingsWriter.populateSettings(
                    configurationProvider,
                    wifiProfile,
                    userSsids,
                    staticIpConfig,
                    null,
                    devAgentConfig,
                    false,
                    GsmPowerBehaviour.ALWAYS_ON, // always on for pss3
                    true,
                    deviceProfile.streamingOnly,
                    null,
                    false,
                    false,
                    false,
                    false,
                    null);
        }
    }

    static Pss3AvSettingsAdto getAvSettings(VTDeviceProfileConfiguration profile) {
        Pss3AvSettingsAdto av = new Pss3AvSettingsAdto();
        // Both fields always receive the same value: the string "a" when audio recording is off,
        // and an empty string when it is on.
        av.storedDisable = profile.recordAudio ? "" : "a";
        av.streamedDisable = profile.recordAudio ? "" : "a";
        return av;
    }

    static DeviceUiTimeouts getAlarmSettings(VTDeviceProfileConfiguration profile) {
        // Starting from the defaults means only recordAlarmInterval differs from them in the
        // returned timeouts.
        DeviceUiTimeouts ui = DeviceUiTimeouts.getDefaults();
        // The interval is taken only when RECORD-mode settings exist and have haptic feedback
        // enabled. A missing settings object, a missing mode entry or disabled feedback all give
        // 0.
        if (profile.recordingAlarmSettings != null && profile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.RECORD) != null &&
                profile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.RECORD).isHapticFeedbackEnabled()) {
            // Converts seconds to milliseconds; for example, a 30-second alarm interval becomes
            // 30000.
            ui.recordAlarmInterval = profile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.RECORD).getAlarmIntervalSeconds()*
                    1000;
        } else {
            ui.recordAlarmInterval = 0;
        }
        return ui;
    }

}
