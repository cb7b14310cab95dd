/*
 * Builds the device-side settings tree written into a DeviceConfigurationAdto from a device
 * profile, a global profile, pairing data, UI capabilities and the configuration provider.
 * writePssxSettings is the entry point: it creates a fresh PssxSettingsAdto and fills each section
 * by calling one static helper per section (AV, prerecord, GPS, UI, storage, BLE, Bluetooth,
 * companion app, charger, USB, dock, auto and routine record). The wireless section is written
 * onto configurationChanges.wireless and is built before the UI section, because the UI builder
 * reads whether Wi-Fi ended up enabled. Most helpers are pure mappings that substitute defaults
 * for null profile values. The UI builder picks between a std scheme and an fsm scheme from the
 * reported capabilities, or from the layout when no scheme is reported.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.config.WirelessDockingLastActiveConnectionCdto;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceBluetoothRadioFilter;
import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoTuningProfile;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgcSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AutoRecordAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePeripheralRequirement;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePeripheralRequirements;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ChargerAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppServerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceParAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiAlarmsSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GpsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ParAdvertismentPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ParEventPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ParSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ParV2AdvertismentPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ParV2EventPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ParV2SettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PostRecordAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PreRecordAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxAvSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxUsbAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.RoutineRecordingAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.StorageOverwriteSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.StorageReservationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.StorageReservationsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.StorageSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.VolumeSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiDownloadPolicyMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WirelessConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.YardarmHolsterAwareBroadcastEventPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.YardarmHolsterAwareBroadcastSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.PssxInputAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.PssxOutputAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.GestureIntentSupportChecker;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.GesturesProvider;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd.LcdBitmapRendererProvider;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd.LcdSettingsWriter;
import com.albenex.pss.uifsm.DeviceUiBatterySocThresholds;
import com.albenex.pss.uifsm.DeviceUiTimeouts;
import com.albenex.pss.uifsm.DeviceUiUsbCameraSettings;
import com.albenex.pss.uifsm.Overrides;
import com.albenex.pss.uifsm.PeripheralUiModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.UiProfileConfig;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

/**
 * Stateless holder of static builders; every method creates new DTOs on each call and shares no
 * fields, so the builders can be called in any order except where writePssxSettings chains them.
 */
public class PssxSettingsWriter {

    static void writePssxSettings(
            ConfigApi.ConfigurationProvider configurationProvider,
            PssxDeviceProfileConfiguration deviceProfile,
            GesturesAdto gestures,
            WifiProfileCdto wifiProfile,
            GlobalDeviceProfile globalProfile,
            DevagentConfigurationHolder devAgentConfig,
            AssignDevicePairingInfoCdto pairing,
            PssUiCapabilities uiCapabilities,
            UiModel.DeviceUiSchemaInfo schemaInfo,
            DeviceUiLayout uiLayout,
            JsonElement uiOverrides,
            DeviceConfigurationAdto configurationChanges,
            TimecodeTrackConfigWriter timecodeWriter,
            CompanionAppDeviceInfo newCompanionAppInfo,
            boolean canUseLte,
            DeviceOperatorAdto operatorAssignment,
            DeviceParAdto deviceParAdto,
            boolean deviceSupportsPerNetworkWss,
            WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection
    ) throws Error {
        // Replaces any earlier pssxSettings on the target, so this must run before the section
        // assignments below, which all write into this new object.
        configurationChanges.pssxSettings = new PssxSettingsAdto();
        configurationChanges.pssxSettings.av = getAvSettings(deviceProfile, timecodeWriter);
        configurationChanges.pssxSettings.prerecord = getPreRecordSettings(deviceProfile);
        configurationChanges.pssxSettings.gps = getGpsSettings(deviceProfile.gpsEnabled);
        // Must precede the UI step, which reads configurationChanges.wireless.wifi.isEnabled();
        // moving the UI line above this would read a null or stale wireless section. The companion
        // app Wi-Fi config is passed only when companion app info exists.
        configurationChanges.wireless = getPssxWirelessSettings(
                configurationProvider,
                configurationProvider.userNetworks(),
                configurationProvider.staticIpConfig(), deviceProfile,
                wifiProfile,
                devAgentConfig,
                newCompanionAppInfo == null ? null : newCompanionAppInfo.caWifiConfig,
                canUseLte,
                deviceSupportsPerNetworkWss,
                lastActiveWirelessDockingConnection);
        // Operator name display and two-way audio AGC come from the provider rather than the
        // device profile, so they apply per installation.
        configurationChanges.pssxSettings.ui = getPssxUiSettings(configurationProvider.getApplicationVersionLabel(), uiCapabilities, deviceProfile, gestures, schemaInfo, uiLayout, uiOverrides, configurationChanges.wireless.wifi.isEnabled(), operatorAssignment, configurationProvider.showOperatorNameOnLcd(), configurationProvider.enableTwoWayAudioAutoGainControl());
        configurationChanges.pssxSettings.storage = getStorageSettings(deviceProfile);
        configurationChanges.pssxSettings.ble = getPssxBleSettings(configurationProvider, deviceProfile, pairing, newCompanionAppInfo, deviceParAdto);
        // A null radio type on the profile is mapped to NONE here, so getPssxBluetoothSettings
        // never receives null for it.
        configurationChanges.pssxSettings.bluetooth = getPssxBluetoothSettings(
                pairing,
                deviceProfile.bluetoothRadioType == null ? DeviceBluetoothRadioType.NONE : deviceProfile.bluetoothRadioType,
                deviceProfile.bluetoothRadioFilter, deviceProfile.radioEmergencyActivatesRecordings);
        configurationChanges.pssxSettings.companion_app = getPssxCompanionAppServerSettings(newCompanionAppInfo);
        configurationChanges.pssxSettings.charger = getChargerSettings(globalProfile);
        configurationChanges.pssxSettings.usb = getPssxUsbSettings(globalProfile);
        configurationChanges.pssxSettings.dock = getPssxDockSettings(deviceProfile);
        configurationChanges.pssxSettings.auto_record = getPssxAutoRecordSettings(deviceProfile);
        configurationChanges.pssxSettings.routine_record = getRoutineRecordingSettings(deviceProfile, configurationProvider);
    }

    /**
     * Appends rather than replaces, so calling it twice adds a duplicate gesture;
     * gestures.gestures must already be a non-null list. The new gesture maps a click on inputs A
     * and C together to SHUTDOWN.
     */
    static void addVB300UIGestures(GesturesAdto gestures) {
        gestures.gestures.add(new GestureAdto(GestureAction.CLICK, new GestureInput[]{GestureInput.A, GestureInput.C}, GestureIntent.SHUTDOWN));
    }

    /**
     * Maps profile AV fields onto a new PssxAvSettingsAdto, filling defaults for null choices: AAC
     * audio, H264 video, BALANCED optimisation and STANDARD tuning. profile.videoResolution must
     * be non-null or the height read throws.
     */
    static PssxAvSettingsAdto getAvSettings(PssxDeviceProfileConfiguration profile, TimecodeTrackConfigWriter timecodeWriter) {
        PssxAvSettingsAdto av = new PssxAvSettingsAdto();
        av.framesPerSecond = profile.frameRate;
        av.storedMaxHeight = profile.videoResolution.maxHeight;
        // The timecode writer is optional and is called after the frame rate and height are set;
        // with null no timecode track settings are written.
        if (timecodeWriter != null) {
            timecodeWriter.writeTimecodeTrackSettings(av);
        }
        av.storedMaxSeconds = profile.maxRecordingFileDurationSeconds;
        // Stored and streamed outputs get the same value from recordAudio, so audio is either
        // disabled for both or for neither.
        av.storedDisable = profile.recordAudio ? "" : "a";
        av.streamedDisable = profile.recordAudio ? "" : "a";
        DeviceProfileAudioCodec dpAc = profile.audioCodec;
        // Only one preferred codec is listed, so the device gets no fallback choice.
        String audioCodec = dpAc == null ? DeviceProfileAudioCodec.AAC.name() : dpAc.name();
        av.storedPreferredAudioCodecs = CollectionUtil.list(audioCodec);
        DeviceProfileVideoEncoder dpVe = profile.videoEncoder;
        String videoCodec = dpVe == null ? DeviceProfileVideoEncoder.H264.name() : dpVe.name();
        av.storedPreferredVideoCodecs = CollectionUtil.list(videoCodec);
        DeviceProfileVideoOptimisation videoOptimisation = profile.videoOptimisation;
        if (videoOptimisation == null) {
            videoOptimisation = DeviceProfileVideoOptimisation.BALANCED;
        }
        // Enum names are sent lowercased, e.g. BALANCED becomes "balanced"; the same applies to
        // the tuning profile below.
        av.videoOptimisationHint = videoOptimisation.name().toLowerCase();
        // The comparison is null-safe: a null audioProfile falls to the else branch, so only
        // INDOOR gets the 6 dB boost and every other value, including null, gets 0.
        if (profile.audioProfile == DeviceProfileAudioProfile.INDOOR) {
            av.audioGainAdjDb = 6;
        } else {
            av.audioGainAdjDb = 0;
        }
        av.startMuted = profile.audioInitiallyMuted ? "a" : "";
        av.imageStabilisation = profile.imageStabilisation;
        av.exposureSetting = profile.exposureSetting;
        DeviceProfileVideoTuningProfile videoTuningProfile = profile.videoTuningProfile;
        if (videoTuningProfile == null) {
            videoTuningProfile = DeviceProfileVideoTuningProfile.STANDARD;
        }
        av.videoTuningProfile = videoTuningProfile.name().toLowerCase();
        return av;
    }

    /**
     * Wraps the single GPS flag; no other GPS options are set.
     */
    static GpsAdto getGpsSettings(boolean gpsEnabled) {
        GpsAdto gps = new GpsAdto();
        gps.enable = gpsEnabled;
        return gps;
    }

    /**
     * A partial-charge profile stops charging at 80 percent, otherwise charging runs to 100, e.g.
     * partialCharge true gives chargeToPct 80.
     */
    static ChargerAdto getChargerSettings(GlobalDeviceProfile globalProfile) {
        ChargerAdto charger = new ChargerAdto();
        charger.chargeToPct = globalProfile.partialCharge ? 80 : 100;
        charger.shutdownOnDone = globalProfile.shutdownWhenCharged;
        return charger;
    }

    /**
     * With prerecordSeconds of zero or less only enable=false is set and every other field keeps
     * its constructor value.
     */
    private static PreRecordAdto getPreRecordSettings(PssxDeviceProfileConfiguration profile) {
        PreRecordAdto prerecord = new PreRecordAdto();
        prerecord.enable = profile.prerecordSeconds > 0;
        if (prerecord.enable) {
            prerecord.seconds = profile.prerecordSeconds;
            // A post-record block is added only for a positive duration, so 0 seconds leaves post
            // null rather than a disabled block.
            if (profile.postrecordSeconds > 0) {
                prerecord.post = new PostRecordAdto();
                prerecord.post.enable = true;
                prerecord.post.seconds = profile.postrecordSeconds;
            }
            if (!profile.prerecordAudio) {
                prerecord.suppress = "a";
            }
            if (!profile.prerecordVideo) {
                prerecord.suppress = "v";
            }
            // Any of the start, stop or toggle prerecord gestures switches prerecord from
            // automatic to manual mode, and manual mode also allows prerecord on the charger.
            boolean hasManualPrerecordAction = profile.hasGestureIntent(
                    GestureIntent.START_PRE_RECORD, GestureIntent.STOP_PRE_RECORD, GestureIntent.TOGGLE_PRE_RECORD);
            if (hasManualPrerecordAction) {
                prerecord.allow_automatic = false;
                prerecord.allow_manual = true;
                prerecord.allow_on_charger = true;
            } else {
                prerecord.allow_automatic = true;
                prerecord.allow_manual = false;
                prerecord.allow_on_charger = false;
            }
        }
        return prerecord;
    }

    /**
     * Starts from default timeouts and USB camera settings plus profile-driven hush, idle, safety
     * and volume flags, then adds scheme-specific parts. With no reported main scheme, V500 and
     * V200 layouts use std and every other layout uses fsm.
     */
    static DeviceUiSettingsAdto getPssxUiSettings(
            String softwareVersion,
            PssUiCapabilities uiCapabilities,
            PssxDeviceProfileConfiguration profile,
            GesturesAdto gestures,
            UiModel.DeviceUiSchemaInfo schemaInfo,
            DeviceUiLayout deviceUiLayout,
            JsonElement jsonOverrides,
            boolean wifiEnabled,
            DeviceOperatorAdto operatorAssignment,
            boolean showOperatorIdOnLcd,
            boolean enableTwoWayAudioAutoGainControl
    ) {
        DeviceUiSettingsAdto ui = new DeviceUiSettingsAdto();
        // A null capabilities object is treated as reporting neither scheme, which sends the main
        // scheme through the layout-based default below.
        PssUiCapabilities.UiCfgScheme mainCfgScheme = uiCapabilities == null ? null : uiCapabilities.mainCfgScheme;
        PssUiCapabilities.UiCfgScheme xx00CfgScheme = uiCapabilities == null ? null : uiCapabilities.xx00CfgScheme;
        if (mainCfgScheme == null) {

            if (deviceUiLayout == DeviceUiLayout.V500 || deviceUiLayout == DeviceUiLayout.V200) {
                mainCfgScheme = PssUiCapabilities.UiCfgScheme.std;
            } else {
                mainCfgScheme = PssUiCapabilities.UiCfgScheme.fsm;
            }
        }
        ui.timeouts = DeviceUiTimeouts.getDefaults();
        ui.usb = DeviceUiUsbCameraSettings.getDefaults();
        // Chained assignment: both flags get the same value, true whenever recording in hush mode
        // is not allowed.
        ui.disableHushModeOnRecordingStart = ui.stopRecordingOnEnteringHushMode = !profile.allowRecordingInHushMode;
        // Any behaviour other than SHUTDOWN, including a null idleBehaviour, disables idle
        // shutdown.
        ui.disableIdleShutdown = profile.idleBehaviour != DeviceProfileIdleBehaviour.SHUTDOWN;
        ui.safetyModeOnUndockIdle = profile.safetyModeOnUndockIdle;
        ui.volume = new VolumeSettingsAdto(profile.volumeResetOnDocking);
        // In the std scheme input is built from gestures filtered by what the capabilities and
        // layout support, output from the LCD writer, and alarms from the profile, all using the
        // same layout.
        if (mainCfgScheme == PssUiCapabilities.UiCfgScheme.std) {
            GesturesProvider gesturesProvider = new GesturesProvider(
                    deviceUiLayout, GestureIntentSupportChecker.forCapabilities(uiCapabilities, deviceUiLayout), gestures);
            ui.input = PssxInputAdto.create(gesturesProvider, profile.doubleClickTiming, profile.holdTiming);
            LcdSettingsWriter lcdSettingsWriter = new LcdSettingsWriter(
                    new LcdBitmapRendererProvider(), operatorAssignment, uiCapabilities, showOperatorIdOnLcd);
            ui.output = PssxOutputAdto.create(profile, lcdSettingsWriter, deviceUiLayout);
            ui.alarms = DeviceUiAlarmsSettingsAdto.create(
                    profile.alarmOnLowBattery, profile.alarmOnStorageFull, profile.recordingAlarmSettings, deviceUiLayout);
            // These two timeouts override the defaults set above, for example backlight becomes
            // 5000 regardless of DeviceUiTimeouts.getDefaults().
            ui.timeouts.gpsFix = 5000;
            ui.timeouts.backlight = 5000;
            // AGC settings are written only to switch AGC off; when AGC is enabled
            // agcPlaybackSettings stays at its constructor value.
            if (!enableTwoWayAudioAutoGainControl) {
                ui.agcPlaybackSettings = new AgcSettingsAdto();
                ui.agcPlaybackSettings.enable = false;
            }
            // In the std scheme the FSM profile is built only to feed the peripheral model; it is
            // not stored in ui.profile, and without schemaInfo no peripheral FSM is added.
            if (schemaInfo != null) {
                UiProfileConfig uiProfile = new PssxUiFsmProfileConfig(uiCapabilities, profile, wifiEnabled, deviceUiLayout, gestures, jsonOverrides);
                Overrides overrides = new Overrides(uiProfile.overrides());
                Profile fsmProfile = new Profile(schemaInfo.schema, uiProfile, overrides, softwareVersion);
                addPeripheralFsmToUiCfg(ui, fsmProfile);
            }
        } else if (schemaInfo != null && mainCfgScheme == PssUiCapabilities.UiCfgScheme.fsm) {
            UiProfileConfig uiProfile = new PssxUiFsmProfileConfig(uiCapabilities, profile, wifiEnabled, deviceUiLayout, gestures, jsonOverrides);
            Overrides overrides = new Overrides(uiProfile.overrides());
            // The profile is stored and drives the main UI model, then replaces the default
            // timeouts and USB settings below, so those defaults matter only when this branch does
            // not run.
            ui.profile = new Profile(schemaInfo.schema, uiProfile, overrides, softwareVersion);
            ui.fsm = new UiModel(ui.profile);
            // The peripheral FSM is added when the peripheral scheme is unreported or fsm; a std
            // peripheral scheme gets none.
            if (xx00CfgScheme == null || xx00CfgScheme == PssUiCapabilities.UiCfgScheme.fsm) {
                addPeripheralFsmToUiCfg(ui, ui.profile);
            }
            ui.timeouts = new DeviceUiTimeouts(ui.profile);
            ui.usb = new DeviceUiUsbCameraSettings(ui.profile);
            // Fixed battery thresholds apply only in the fsm scheme; the std branch leaves
            // batterySocThresholds unset.
            ui.batterySocThresholds = new DeviceUiBatterySocThresholds(5, 1, 0, 0);
        }
        return ui;
    }

    /**
     * Replaces any existing peripheral map with one holding only the XX00 entry, so calling it
     * twice still leaves a single entry.
     */
    private static void addPeripheralFsmToUiCfg(DeviceUiSettingsAdto ui, Profile profile) {
        ui.peripheralsFsm = new HashMap<>();
        ui.peripheralsFsm.put(DeviceUiLayout.XX00, new PeripheralUiModel(profile));
    }

    /**
     * Profile input only controls video overwrite; GPS overwrite, the 95 percent low-media mark
     * and the GPS reservation are fixed.
     */
    private static StorageSettingsAdto getStorageSettings(PssxDeviceProfileConfiguration profile) {
        StorageSettingsAdto storage = new StorageSettingsAdto();
        storage.mediaLowPercentUsed = 95;
        storage.overwrite = new StorageOverwriteSettingsAdto();
        storage.overwrite.video = profile.overwriteFootageWhenFull;
        storage.overwrite.gps = true;
        storage.reservations = new StorageReservationsAdto();
        storage.reservations.gps = new StorageReservationAdto();
        // 100 * 1048576 = 104857600 bytes reserved for GPS data.
        storage.reservations.gps.size = 100L * 1048576; // 100 MB
        return storage;
    }

    /**
     * Returns null when there is neither a pairing nor holster-aware broadcast, so callers must
     * accept a missing BLE section. Without a pairing only the broadcast policy can be set;
     * pairings, peripheral requirements, PAR and companion app data all require one.
     */
    static BleSettingsAdto getPssxBleSettings(
            ConfigApi.ConfigurationProvider configurationProvider,
            PssxDeviceProfileConfiguration deviceProfile,
            AssignDevicePairingInfoCdto pairing,
            CompanionAppDeviceInfo companionAppDeviceInfo,
            DeviceParAdto deviceParAdto
    ) {
        if (pairing == null && !deviceProfile.yaHolsterAwareBroadcastEnable) {
            return null;
        }
        BleSettingsAdto ble = new BleSettingsAdto();
        if (pairing != null) {
            String peripheralConfig = pairing.blePairings;
            // Null or empty pairing JSON leaves ble.pairings unset instead of parsing it.
            if (StringUtil.isNotEmpty(peripheralConfig)) {
                ble.pairings = ConfigGsonBuilder.createSimpleGson().fromJson(peripheralConfig, JsonObject.class);
            }
            int yardarmHolsterAware = deviceProfile.yaHolsterAwareCount;
            // The requirements object is created for every pairing, even when the holster-aware
            // requirement below is not added.
            ble.peripheralRequirements = new BlePeripheralRequirements();
            // A holster-aware requirement is sent only with a positive count and an operator
            // pairing mutex.
            if (yardarmHolsterAware > 0 && pairing.hasOperatorPairingMutex) {
                ble.peripheralRequirements.yardarmHolsterAware = new BlePeripheralRequirement();
                // Pool mode lets the device run with none present: count 3 pooled gives min 0 and
                // max 3, unpooled gives min 3 and max 3.
                ble.peripheralRequirements.yardarmHolsterAware.min = deviceProfile.yaHolsterAwarePool ? 0 : yardarmHolsterAware;
                ble.peripheralRequirements.yardarmHolsterAware.max = yardarmHolsterAware;
            }

            if (deviceProfile.yaHolsterAwareBroadcastEnable) {
                YardarmHolsterAwareBroadcastEventPolicy eventPolicy = new YardarmHolsterAwareBroadcastEventPolicy();
                eventPolicy.enable = true;
                ble.yardarmHolsterAwareBroadcast = new YardarmHolsterAwareBroadcastSettingsAdto();
                ble.yardarmHolsterAwareBroadcast.eventPolicy = eventPolicy;
            }

            if (deviceProfile.parEnabled) {

                // Devices that report PARv2 support get the v2 block, others the v1 block; only
                // one of ble.parv2 and ble.par is set.
                if (configurationProvider.deviceCaps().supportsParv2()) {
                    ble.parv2 = new ParV2SettingsAdto();
                    ble.parv2.advertismentPolicy = new ParV2AdvertismentPolicy();
                    ble.parv2.advertismentPolicy.enable = true;
                    ble.parv2.advertismentPolicy.advertise_when_docked = false;
                    // The profile delay is in seconds and the device field is milliseconds, e.g. 5
                    // seconds becomes 5000.
                    ble.parv2.advertismentPolicy.advertise_after_undocked_delay_ms = deviceProfile.parDelaySeconds * 1000;
                    ble.parv2.advertismentPolicy.advertise_max_ms = deviceProfile.parBeaconTimeoutMs;
                    // Falls back to a fixed all-F token when the device has no identity token.
                    ble.parv2.advertismentPolicy.identity_token = getIdentityToken(deviceParAdto);
                    ble.parv2.advertismentPolicy.allow_rebroadcasting = false;
                    ble.parv2.eventPolicy = new ParV2EventPolicy();
                    ble.parv2.eventPolicy.enable = true;
                    ble.parv2.eventPolicy.trigger_when_docked = false;
                    ble.parv2.eventPolicy.trigger_after_undocked_delay_ms = 500;
                    ble.parv2.eventPolicy.min_rssi = deviceProfile.parSensitivityRangeRssi;
                    ble.parv2.eventPolicy.peer_idle_delay_ms = 15000;

                    // The PAR group key comes from the provider and is sent as its string form;
                    // the estate id is the local basestation UUID.
                    ble.parv2.groupId = configurationProvider.getParGroupKey().toString();
                    ble.parv2.estateId = configurationProvider.localBasestationUuid();
                    ble.parv2.timeWindowS = 240;

                } else {
                    ble.par = new ParSettingsAdto();
                    ble.par.advertismentPolicy = new ParAdvertismentPolicy();
                    ble.par.advertismentPolicy.enable = true;
                    ble.par.advertismentPolicy.advertise_when_docked = false;
                    ble.par.advertismentPolicy.advertise_after_undocked_delay_ms = deviceProfile.parDelaySeconds * 1000;
                    ble.par.advertismentPolicy.advertise_max_ms = deviceProfile.parBeaconTimeoutMs;
                    ble.par.eventPolicy = new ParEventPolicy();
                    ble.par.eventPolicy.enable = true;
                    ble.par.eventPolicy.trigger_when_docked = false;
                    ble.par.eventPolicy.trigger_after_undocked_delay_ms = 500;
                    ble.par.eventPolicy.min_rssi = deviceProfile.parSensitivityRangeRssi;
                    // The UUID must have at least two trailing hex characters or substring and
                    // Short.valueOf throw.
                    String uuid = configurationProvider.localBasestationUuid();
                    // Group id derived from the last two hex digits of the basestation UUID
                    ble.par.groupId = (short) ((Short.valueOf(uuid.substring(uuid.length() - 2), 16)) % 255);
                    ble.par.guid = uuid;

                }
            }
            // Companion app BLE data is copied only when the companion app is present and enabled.
            if (companionAppDeviceInfo != null && companionAppDeviceInfo.enabled) {
                ble.companionApp = companionAppDeviceInfo.ble;
            }
        }
        if (deviceProfile.yaHolsterAwareBroadcastEnable) {
            YardarmHolsterAwareBroadcastEventPolicy eventPolicy = new YardarmHolsterAwareBroadcastEventPolicy();
            eventPolicy.enable = true;
            ble.yardarmHolsterAwareBroadcast = new YardarmHolsterAwareBroadcastSettingsAdto();
            ble.yardarmHolsterAwareBroadcast.eventPolicy = eventPolicy;
        }
        return ble;
    }

    /**
     * Formats the token as eight uppercase hex digits with zero padding, e.g. 255 gives
     * "000000FF"; a null DTO or token gives "FFFFFFFF".
     */
    private static String getIdentityToken(DeviceParAdto deviceParAdto) {
        if (deviceParAdto != null && deviceParAdto.identityToken != null) {
            return String.format("%08X", deviceParAdto.identityToken);
        } else {
            return "FFFFFFFF";
        }
    }

    /**
     * Returns null when there are no Bluetooth pairings and the radio type is NONE. Either
     * condition alone creates the DTO, so pairings and radio settings can appear independently.
     */
    private static BluetoothSettingsAdto getPssxBluetoothSettings(
            AssignDevicePairingInfoCdto pairing,
            DeviceBluetoothRadioType radioType,
            DeviceBluetoothRadioFilter radioFilter,
            boolean radioEmergencyActivation
    ) {
        BluetoothSettingsAdto result = null;
        // Pairings are parsed as JSON only when the string is non-null; an empty string is still
        // passed to the parser.
        if (pairing != null && pairing.bluetoothPairings != null) {
            result = new BluetoothSettingsAdto();
            result.pairings = ConfigGsonBuilder.createSimpleGson().fromJson(pairing.bluetoothPairings, JsonObject.class);
        }
        if (radioType != DeviceBluetoothRadioType.NONE) {
            if (result == null)
                result = new BluetoothSettingsAdto();
            result.radio_type = radioType.toConfigString();
            // An explicit filter wins; otherwise the radio type supplies its default filter.
            result.radio_filter = radioFilter != null ? radioFilter : DeviceBluetoothRadioFilter.defaultFor(radioType);
            // The emergency flag is sent as the strings "yes" or "no", not as a boolean.
            result.activate_emergency_button_recording = radioEmergencyActivation ? "yes" : "no";
        }
        return result;
    }

    /**
     * A null or disabled companion app both give the disabled settings object, so this section is
     * never null.
     */
    private static CompanionAppServerSettingsAdto getPssxCompanionAppServerSettings(CompanionAppDeviceInfo info) {
        if (info != null && info.enabled) {
            return info.toServerSettingsAdto();
        } else {
            return CompanionAppServerSettingsAdto.disabled();
        }
    }

    /**
     * Derives the download policy, manual control and mobile network behaviour from the device
     * profile, then passes them with the caller's inputs to
     * WirelessSettingsWriter.populateSettings. WebSocket streaming is always allowed here, and
     * footage auto-delete follows streamingOnly.
     */
    private static WirelessConfigurationAdto getPssxWirelessSettings(
            ConfigApi.ConfigurationProvider configurationProvider,
            List<WifiNetworkWithStaticIpCdto> userSsids,
            StaticIpAddressConfigCdto staticIpConfig,
            PssxDeviceProfileConfiguration deviceProfile,
            WifiProfileCdto wifiProfile,
            DevagentConfigurationHolder devAgentConfig,
            CompanionAppWifiConfigHolder caWifiConfig,
            boolean canUseLte,
            boolean deviceSupportsPerNetworkWss,
            WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
        // The bookmark gesture and LTE availability both feed the download policy, together with
        // the Wi-Fi profile and the streaming-only flag.
        WifiDownloadPolicyMetadata downloadPolicy = WifiDownloadPolicyMetadata.getDownloadPolicy(
                wifiProfile, true, deviceProfile.streamingOnly, deviceProfile.hasGestureIntent(GestureIntent.BOOKMARK), canUseLte, true);
        boolean canWsStream = true;
        boolean autoDeleteFootage = deviceProfile.streamingOnly;
        // Any start, stop or toggle wireless gesture marks wireless as manually controlled.
        boolean manualWirelessControl = deviceProfile.hasGestureIntent(GestureIntent.START_WIRELESS, GestureIntent.STOP_WIRELESS, GestureIntent.TOGGLE_WIRELESS);
        GsmPowerBehaviour gsmPowerBehaviour = deviceProfile.mobileNetworkConnection;
        // An explicit profile setting wins; otherwise any mobile network gesture makes it MANUAL
        // and its absence makes it ALWAYS_ON.
        if (gsmPowerBehaviour == null)
            gsmPowerBehaviour = deviceProfile.hasGestureIntent(GestureIntent.TOGGLE_MOBILE_NETWORK, GestureIntent.STOP_MOBILE_NETWORK, GestureIntent.START_MOBILE_NETWORK)
                    ? GsmPowerBehaviour.MANUAL : GsmPowerBehaviour.ALWAYS_ON;
        return WirelessSettingsWriter.populateSettings(configurationProvider, wifiProfile, userSsids, staticIpConfig, downloadPolicy, devAgentConfig,
                manualWirelessControl, gsmPowerBehaviour, canWsStream, autoDeleteFootage, caWifiConfig, canUseLte, deviceProfile.twoWayAudioEnable, deviceSupportsPerNetworkWss, true,
                lastActiveWirelessDockingConnection);
    }

    /**
     * Timeouts are written only when a restart time is configured; with null the USB section has
     * no timeouts.
     */
    private static PssxUsbAdto getPssxUsbSettings(GlobalDeviceProfile globalProfile) {
        PssxUsbAdto s = new PssxUsbAdto();

        if (globalProfile.connectionLossRestartTimeSecs != null) {
            s.timeouts = new PssxUsbAdto.Timeouts();
            // Seconds become milliseconds, e.g. 30 becomes 30000.
            s.timeouts.vbus_without_usb_restart = (globalProfile.connectionLossRestartTimeSecs) * 1000;
        }

        return s;
    }

    /**
     * Copies the profile's recording suppression delay after USB disconnect unchanged; the value
     * is already in milliseconds.
     */
    private static PssxDockAdto getPssxDockSettings(PssxDeviceProfileConfiguration deviceProfile) {
        PssxDockAdto dock = new PssxDockAdto();
        dock.rec_after_usb_disconnect_delay_ms = (deviceProfile.suppressRecordingMs);
        return dock;
    }

    /**
     * Maps the three-way profile setting onto two flags: null and OFF give enable false, ONCE
     * gives enable true with once_on_undock true, and any other value gives enable true with
     * once_on_undock false.
     */
    protected static AutoRecordAdto getPssxAutoRecordSettings(PssxDeviceProfileConfiguration deviceProfile) {
        AutoRecordAdto autoRecord = new AutoRecordAdto();
        if (deviceProfile.recordAutomatically == null) {
            autoRecord.enable = false;
            autoRecord.once_on_undock = false;
        } else {
            autoRecord.enable = deviceProfile.recordAutomatically != PssxDeviceProfileConfiguration.DeviceProfileRecordAutomatically.OFF;
            autoRecord.once_on_undock = deviceProfile.recordAutomatically == PssxDeviceProfileConfiguration.DeviceProfileRecordAutomatically.ONCE;
        }
        return autoRecord;
    }

    /**
     * Routine recording is enabled only when both the profile and the provider allow it; in that
     * case it is automatic only and not on the charger. Otherwise the flags keep their constructor
     * values.
     */
    static RoutineRecordingAdto getRoutineRecordingSettings(PssxDeviceProfileConfiguration deviceProfile, ConfigApi.ConfigurationProvider configurationProvider) {
        RoutineRecordingAdto routineRecording = new RoutineRecordingAdto();

        if (deviceProfile.routineRecordingEnabled && configurationProvider.hasRoutineRecording()) {
            routineRecording.enable = true;
            routineRecording.allow_automatic = true;
            routineRecording.allow_manual = false;
            routineRecording.allow_on_charger = false;
            routineRecording.suppress_pwr_undock_idle = false;
        }

        // suppress is set on every path, so the field is always populated even when routine
        // recording is disabled.
        routineRecording.suppress = "";

        return routineRecording;
    }
}
