package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.DeviceNetworkConnectionMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.albenex.pss.manager.model.DeviceProfileFamily.V500;
import static com.albenex.pss.manager.model.DeviceProfileFamily.VB_400;
import static com.albenex.pss.manager.webserver.api.dto.DeviceProfileAllowedConfigurations.DeviceOption.*;
import static com.albenex.pss.manager.webserver.api.dto.MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto.of;
import static com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent.*;
import static com.albenex.pss.util.CollectionUtil.set;

public class DeviceProfileAllowedConfigurations {
    /**
     * <p> NOTE: Keep in sync with config React UI codes/options!
     */
    public enum DeviceOption {
        /**
         * Sets an alarm on storage full.
         */
        ALARM_ON_STORAGE_FULL,
        /**
         * Sets an alarm on "low" battery.
         */
        ALARM_ON_LOW_BATTERY,
        /**
         * Activates an alarm when recording starts or stops.
         */
        ALARM_ON_START_STOP_RECORDING,
        /**
         * Sets a period for a recording alarm.
         */
        ALARM_WHILE_RECORDING_PERIOD,
        /**
         * Sets a period for a recording alarm (different range as in V500 we can set it in range 5-600 sec).
         */
        ALARM_WHILE_RECORDING_PERIOD_V500,
        /**
         * Sets if alarms are enabled or not when the device is in hush mode.
         */
        HUSH_MODE_ALARMS_ENABLED,
        /**
         * Enables/disables all the LEDs on the device.
         */
        HIDE_ALL_LEDS,
        /**
         * Enables/disables the LEDs on the device's top cap.
         */
        FRONT_LEDS_ENABLED,
        /**
         * Enables/disables the USB LEDs on the device.
         */
        USB_LEDS_ENABLED,
        /**
         * Enable/disable the charging indicator
         */
        SUSPEND_LED_ENABLED,
        /**
         * Enables/disables the beeps on the device's USB.
         */
        USB_BUZZER_ENABLED,
        /**
         * Enabled PreRecord LED pattern
         */
        PRERECORD_LED_ENABLED,
        /**
         * Allow customisation of the prerecord and recording LED pattern
         */
        CUSTOMISE_LED_PATTERN,
        /**
         * Indicate that recording indicators can be customised (pre-recorded and alerting camera) per device
         */
        CUSTOMISE_RECORDING_ALARM,
        SHOULDER_LED_ENABLED,
        SOLID_GREEN,
        BLINKING_RED,
        BLINKING_RED_TOP_ONLY,
        /**
         * Specifies the LED behaviour whilst charging the device.
         */
        CHARGING_LED_BEHAVIOUR,
        /**
         * Sets the burn in video date and time.
         */
        BURN_IN_DATE_TIME,
        /**
         * Sets whether the device should start recording again when it is full and
         * continue to record over older footage.
         */
        OVERWRITE_FOOTAGE_WHEN_FULL,
        /**
         * Sets how much audio/video data the device will store prior to recording operation.
         */
        PRERECORD_SECONDS,
        /**
         * Sets whether audio should be recorded.
         */
        RECORD_AUDIO,
        /**
         * Sets whether the device records the GPS location.
         */
        GPS_ENABLED,
        /**
         * Sets whether the display recording consent (if enabled for the device) should also contain audio consent.
         */
        AUDIO_CONSENT_REQUIRED,
        /**
         * Sets whether audio/video stream should start whenever the device is turned on
         * for streaming, regardless of whether recording is in progress. Audio is only
         * included if the audio setting for this recording is enabled.
         */
        PRERECORD_AUDIO,
        /**
         * Allow only viewing of streaming data from the device display.
         */
        STREAMING_ONLY,
        /**
         * Sets the number of seconds after stop pressed to continue recording audio/video.
         */
        POSTRECORD_SECONDS,
        /**
         * Sets whether video should be recorded.
         */
        RECORD_VIDEO,
        /**
         * Controls whether audio/video stream should start whenever the device is turned
         * on for streaming, regardless of whether recording is in progress.
         */
        PRERECORD_VIDEO,
        /**
         * Sets whether audio recording is disabled.
         */
        DISABLE_RECORD_AUDIO,
        /**
         * Sets the maximum recording period.
         */
        RECORDING_LENGTH,
        /**
         * Enables/disables the suppression of the recording length and camera ID on the screen.
         */
        SUPPRESS_RECORDING_TIME,
        /**
         * Allows to set the timezone regardless of what the geolocation sets it to.
         */
        TIME_ZONE,
        /**
         * Sets whether recording is allowed while the device is in hush mode.
         */
        ALLOW_RECORDING_IN_HUSH_MODE,
        /**
         * Whether or not audio is muted in a fresh boot
         */
        AUDIO_MUTE_INITIALLY,
        /**
         * Used to define a device alarm that is always raised when the
         * device  is muted, controlled by RECORDINGS (start/stop event).
         */
        MUTED_ALARM,
        /**
         * Allow taking photos when recording to be bookmarked
         */
        BOOKMARK_PHOTO,
        /**
         * Indicate that this device supports setting to automatically record whenever it is out of the dock
         */
        RECORD_AUTOMATICALLY,
        /**
         * Indicate the device can configure behaviour of what the device does when in the dock and idle
         */
        ROUTINE_RECORDING,
        /**
         * Indicate the device configuration holds the `idle_off_after_docked_seconds` field
         * that defines the behaviour of how the device acts when in the dock for an extended period of time
         * <p>
         * <b>Applies only to VB</b>
         */
        IDLE_OFF_SINCE_CHARGER_SECS,
        /**
         * Enable/disable the new idle behaviours: Ignore when idle, power off when idle and use recording on idle.
         */
        IDLE_BEHAVIOUR,
        /**
         * Enable/disable the ability to elect for an operator to use safety mode on undock during safety mode timeout.
         */
        SAFETY_MODE_ON_UNDOCK_IDLE,
        /**
         * Configures the video resolution.
         */
        VIDEO_RESOLUTION,
        /**
         * Configures the video frame rate.
         */
        FRAME_RATE,
        /**
         * Sets the device image stabilisation (IS) with the Gyro sensor and Inverse Gyro (can be OFF, BASIC, AGGRESSIVE).
         * Currently only enabled for VB_400 and V500 devices.
         */
        IMAGE_STABILISATION,
        /**
         * Configure for video optimisation.
         */
        VIDEO_OPTIMISATION,
        /**
         * Whether H265 encoding is available
         */
        VIDEO_ENCODER,
        /**
         * Enable enhanced night vision mode for VB.
         */
        ENHANCED_NIGHT_VISION,
        /**
         * Configure exposure time. (currently VB_400 only!)
         */
        EXPOSURE_SETTING,
        /**
         * Configure the profile setting for image enhancement of captured video (limited to night mode for now).
         * Select from Standard or Low light. Currently V500 only!
         */
        VIDEO_IMAGE_PROFILE,
        /**
         * Configure the audio codec for audio.
         */
        AUDIO_CODEC,
        /**
         * Configure the settings related to audio profile. Allowed audio profiles: voice (default), fire
         */
        AUDIO_PROFILE,
        /**
         * Reset volume on docking feature
         */
        RESET_VOLUME_ON_DOCKING,
        /**
         * Two way audio feature
         */
        TWO_WAY_AUDIO,
        /**
         * Indicates the body-camera is paired to an external application server and/or media-store.
         */
        EXTERNAL_APP_SERVER,
        /**
         * Indicates the default device settings have been overridden for a specific device.
         */
        SETTINGS_OVERRIDES,
        /**
         * Holster-aware count setting.
         */
        YA_HOLSTER_AWARE_COUNT,
        /**
         * Holster-aware polling setting.
         */
        YA_HOLSTER_AWARE_POOL,
        /**
         * Enables/disables the broadcasting of messages when in/out of holster.
         */
        YA_HOLSTER_AWARE_BROADCAST,
        /**
         * Whether Passive audio recording feature control is enabled
         */
        PAR_ENABLED,
        /**
         * Whether TETRA radio integration is enabled
         */
        TETRA_RADIO_INTEGRATION,
        /**
         * Whether or not this device uses BLE Proximity pairing for body-worn devices
         */
        BODY_WORN_BLE_PAIRING,
        /**
         * Whether the mobile app is enabled
         */
        MOBILE_APP_ENABLED,
        /**
         * Connection method for the mobile app
         */
        MOBILE_APP_CONNECTION,
        /**
         * Companion App
         */
        COMPANION_APP,
        /**
         * Smart Control 2 App
         */
        SMART_CONTROL_2,
        /**
         * Enables/disables all the LEDs on X series devices.
         */
        LEDS_ENABLED,
        /**
         * Enables/disables all the beeps on X series devices.
         */
        BEEPS_ENABLED,
        /**
         * Enables/disables haptic feedback on X series devices.
         */
        HAPTIC_FEEDBACK_ENABLED,
        X_SERIES_LEDS_ENABLED,
        X_SERIES_HAPTIC_FEEDBACK_ENABLED,

        /**
         * Defines the debounce timings of the register press and release actions.
         */
        BUTTON_TIMINGS,
    }


    /**
     * Filled by createConfigOptions. Its option names must match the codes the config UI expects.
     */
    public Set<DeviceOption> configOptions;
    public Set<GestureIntent> actions;
    public DeviceProfileConfigParameters configParameters;

    public Map<MobileAppType, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto> mobileAppOptions;

    /**
     * Builds the set of options the UI may show for this profile's family. A null family gives an
     * empty set. For the VB_400, V200 and V500 families, settings and their preview feature
     * settings are read, so they must not be null there.
     */
    private static Set<DeviceOption> createConfigOptions(DeviceProfile profile, Settings settings) {
        var deviceFamily = profile.getFamily();
        var configOptions = new HashSet<DeviceOption>();
        if (deviceFamily == null) {
            return configOptions;
        }

        // VB_400, V200 and V500 start from one shared list, and each family then adds or removes
        // its own options. Families not named here fall to default and get no device options,
        // though mobile app options may still be added below.
        switch (deviceFamily) {
            case VB_400:
            case V200:
            case V500:
                configOptions.addAll(set(
                        ALARM_ON_STORAGE_FULL,
                        ALARM_ON_LOW_BATTERY,
                        OVERWRITE_FOOTAGE_WHEN_FULL,
                        PRERECORD_SECONDS,
                        GPS_ENABLED,
                        VIDEO_RESOLUTION,
                        FRAME_RATE,
                        BURN_IN_DATE_TIME,
                        YA_HOLSTER_AWARE_COUNT,
                        YA_HOLSTER_AWARE_POOL,
                        PAR_ENABLED,
                        LEDS_ENABLED,
                        BEEPS_ENABLED,
                        HAPTIC_FEEDBACK_ENABLED,
                        RECORD_AUDIO,
                        DISABLE_RECORD_AUDIO,
                        PRERECORD_AUDIO,
                        RECORD_VIDEO,
                        PRERECORD_VIDEO,
                        IDLE_BEHAVIOUR,
                        SAFETY_MODE_ON_UNDOCK_IDLE,
                        CUSTOMISE_LED_PATTERN,
                        SUSPEND_LED_ENABLED,
                        CUSTOMISE_RECORDING_ALARM,
                        RECORDING_LENGTH,
                        SUPPRESS_RECORDING_TIME,
                        TIME_ZONE,
                        POSTRECORD_SECONDS,
                        X_SERIES_LEDS_ENABLED,
                        X_SERIES_HAPTIC_FEEDBACK_ENABLED,
                        TETRA_RADIO_INTEGRATION,
                        BUTTON_TIMINGS,
                        AUDIO_CODEC,
                        ALLOW_RECORDING_IN_HUSH_MODE,
                        AUDIO_MUTE_INITIALLY,
                        MUTED_ALARM,
                        AUDIO_PROFILE,
                        BOOKMARK_PHOTO,
                        RECORD_AUTOMATICALLY,
                        SOLID_GREEN,
                        BLINKING_RED,
                        BLINKING_RED_TOP_ONLY,
                        PRERECORD_LED_ENABLED
                ));

                // VB_400 and V500 both get IMAGE_STABILISATION here, while V200 does not. The set
                // ignores the duplicate add, so the two blocks can both add it.
                if (deviceFamily == DeviceProfileFamily.VB_400) {
                    configOptions.add(IMAGE_STABILISATION); // alongside some of the VB common options
                    configOptions.add(EXPOSURE_SETTING);
                }
                if (deviceFamily == DeviceProfileFamily.V500) {
                    configOptions.add(IMAGE_STABILISATION);
                    configOptions.add(SHOULDER_LED_ENABLED);
                    configOptions.add(YA_HOLSTER_AWARE_BROADCAST);
                    configOptions.add(VIDEO_OPTIMISATION);
                    configOptions.add(VIDEO_IMAGE_PROFILE);
                    configOptions.add(ROUTINE_RECORDING);
                }
                PreviewFeatureSettings previewFeature = settings.getPreviewFeatureSettings();

                // Preview flag aside, VIDEO_ENCODER is still offered whenever this profile's
                // parsed configuration already uses H265, so an existing H265 profile keeps its
                // encoder option visible after the preview flag is turned off. This reads the
                // profile's parsed configuration, so it must parse for every VB_400, V200 and V500
                // profile.
                if (previewFeature.enableVideoEncoder ||
                        profile.getParsedConfiguration().getVideoEncoder() == DeviceProfileVideoEncoder.H265) {
                    configOptions.add(VIDEO_ENCODER);
                }

                // Removal runs after the shared add and the V500-only adds, so anything listed
                // here is gone for V500 even though the shared list added it. An option added in
                // both the shared list and this set ends up absent for V500.
                if (deviceFamily == DeviceProfileFamily.V500) {
                    configOptions.removeAll(Set.of(
                            AUDIO_CODEC,
                            AUDIO_MUTE_INITIALLY,
                            TETRA_RADIO_INTEGRATION,
                            YA_HOLSTER_AWARE_POOL,
                            SUSPEND_LED_ENABLED,
                            CUSTOMISE_LED_PATTERN,
                            CUSTOMISE_RECORDING_ALARM,
                            IDLE_BEHAVIOUR,
                            SAFETY_MODE_ON_UNDOCK_IDLE
                    ));
                    configOptions.add(ALARM_WHILE_RECORDING_PERIOD_V500);
                    configOptions.add(TWO_WAY_AUDIO);
                }

                if (deviceFamily == DeviceProfileFamily.V200) {
                    configOptions.add(TWO_WAY_AUDIO);
                    configOptions.add(RESET_VOLUME_ON_DOCKING);
                    configOptions.add(CHARGING_LED_BEHAVIOUR);

                    // This removal runs after the shared add, so these options never reach a V200
                    // profile. TWO_WAY_AUDIO, RESET_VOLUME_ON_DOCKING and CHARGING_LED_BEHAVIOUR
                    // are not in this set, so they survive.
                    configOptions.removeAll(Set.of(
                            // all the configuration options that should be removed
                            ALARM_ON_STORAGE_FULL,
                            PRERECORD_LED_ENABLED,
                            SUSPEND_LED_ENABLED,
                            X_SERIES_LEDS_ENABLED,
                            X_SERIES_HAPTIC_FEEDBACK_ENABLED,
                            SOLID_GREEN,
                            BLINKING_RED,
                            BLINKING_RED_TOP_ONLY,
                            IDLE_BEHAVIOUR,
                            SAFETY_MODE_ON_UNDOCK_IDLE,
                            RECORD_AUTOMATICALLY,
                            ALLOW_RECORDING_IN_HUSH_MODE,
                            AUDIO_MUTE_INITIALLY,
                            GPS_ENABLED,
                            BOOKMARK_PHOTO,
                            YA_HOLSTER_AWARE_COUNT,
                            YA_HOLSTER_AWARE_POOL,
                            PAR_ENABLED,
                            TETRA_RADIO_INTEGRATION,
                            AUDIO_PROFILE,
                            AUDIO_CODEC
                    ));
                }

                break;
            case VB:
                configOptions.addAll(set(
                        ALARM_ON_STORAGE_FULL,
                        ALARM_ON_LOW_BATTERY,
                        ALARM_ON_START_STOP_RECORDING,
                        ALARM_WHILE_RECORDING_PERIOD,
                        HUSH_MODE_ALARMS_ENABLED,
                        SUSPEND_LED_ENABLED,
                        FRONT_LEDS_ENABLED,
                        HIDE_ALL_LEDS,
                        USB_BUZZER_ENABLED,
                        USB_LEDS_ENABLED,
                        IDLE_OFF_SINCE_CHARGER_SECS,
                        BURN_IN_DATE_TIME,
                        OVERWRITE_FOOTAGE_WHEN_FULL,
                        PRERECORD_SECONDS,
                        RECORD_AUDIO,
                        AUDIO_CONSENT_REQUIRED,
                        PRERECORD_AUDIO,
                        STREAMING_ONLY,
                        VIDEO_RESOLUTION,
                        FRAME_RATE,
                        ENHANCED_NIGHT_VISION,
                        SETTINGS_OVERRIDES,
                        DISABLE_RECORD_AUDIO
                ));

                break;
            // The default sits in the middle of the switch, but Java still picks cases by label,
            // so VT and BW still reach their own cases. The break stops any fall-through into VT.
            default:
                break;
            case VT:
                configOptions.addAll(set(
                        BURN_IN_DATE_TIME,
                        RECORD_AUDIO,
                        DISABLE_RECORD_AUDIO,
                        CUSTOMISE_RECORDING_ALARM,
                        TIME_ZONE
                ));
                break;
            case BW:
                configOptions.addAll(set(
                        EXTERNAL_APP_SERVER,
                        BODY_WORN_BLE_PAIRING
                ));
                break;
        }
        // Mobile app options are added for every non-null family, after the switch. They depend
        // only on whether the family appears in the mobile app support map.
        configOptions.addAll(getMobileAppOptions(deviceFamily));
        return configOptions;
    }

    /**
     * A new support map is built on every call. Only families present in it, currently VB_400 and
     * V500, get MOBILE_APP_CONNECTION and MOBILE_APP_ENABLED. COMPANION_APP and SMART_CONTROL_2
     * are added only when that app type is listed for the family. SMART_CONTROL has no matching
     * option.
     */
    private static Set<DeviceOption> getMobileAppOptions(DeviceProfileFamily deviceFamily) {
        MobileAppSupportAdto mobileAppSupport = createMobileAppDeviceSupportMap();
        HashSet<DeviceOption> configOptions = new HashSet<>();

        Map<MobileAppType, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto> support = mobileAppSupport.get(deviceFamily);
        if (support != null) {
            configOptions.addAll(Set.of(
                    MOBILE_APP_CONNECTION,
                    MOBILE_APP_ENABLED
            ));
            if (support.containsKey(MobileAppType.COMPANION_APP)) {
                configOptions.add(COMPANION_APP);
            }
            if (support.containsKey(MobileAppType.SMART_CONTROL_2)) {
                configOptions.add(SMART_CONTROL_2);
            }
        }

        return configOptions;
    }

    /**
     * Lists, per device family, which mobile apps are supported and their connection methods and
     * auth modes. Map.of makes immutable maps and rejects null or duplicate keys. The first auth
     * mode in each list is taken as the default, so reordering a list changes the default.
     */
    public static MobileAppSupportAdto createMobileAppDeviceSupportMap() {
        var support =
                Map.of(
                        VB_400, Map.of(
                                MobileAppType.COMPANION_APP, of(
                                        List.of(CompanionAppConnectionMethod.WIFI, CompanionAppConnectionMethod.WIFI_DIRECT, CompanionAppConnectionMethod.BLUETOOTH),
                                        List.of(MobileAppAuthMode.CLIENT_CERTIFICATE)
                                ),
                                MobileAppType.SMART_CONTROL, of(
                                        List.of(CompanionAppConnectionMethod.WIFI_ACCESS_POINT),
                                        List.of(MobileAppAuthMode.PROXIMITY)
                                ),
                                MobileAppType.SMART_CONTROL_2, of(
                                        List.of(CompanionAppConnectionMethod.WIFI_ACCESS_POINT),
                                        // IMPORTANT: The first is always assumed the default
                                        List.of(MobileAppAuthMode.CLIENT_CERTIFICATE, MobileAppAuthMode.PROXIMITY)
                                )
                        ),
                        V500, Map.of(
                                MobileAppType.SMART_CONTROL, of(
                                        List.of(CompanionAppConnectionMethod.WIFI_ACCESS_POINT),
                                        List.of(MobileAppAuthMode.PROXIMITY)
                                ),
                                MobileAppType.SMART_CONTROL_2, of(
                                        List.of(CompanionAppConnectionMethod.WIFI_ACCESS_POINT),
                                        // IMPORTANT: The first is always assumed the default
                                        List.of(MobileAppAuthMode.PROXIMITY)
                                )
                        )
                );


        return MobileAppSupportAdto.of(support);
    }

    /**
     * Starts from the full support map and drops COMPANION_APP when that licence feature is
     * missing. It then applies the configured default auth mode for SMART_CONTROL_2 to each device
     * family.
     */
    public static MobileAppSupportAdto createMobileAppAllowedOptions(MobileAppSettings mobileAppSettings) {
        var mobileApps = createMobileAppDeviceSupportMap();

        if (!PssOptionalFeature.hasCompanionApp()) {
            mobileApps.removeApp(MobileAppType.COMPANION_APP);
        }

        // The EnumMap is built from Map.of, which throws on a null value. So
        // smartControl2DefaultAuthMode must be set in the mobile app settings.
        var defaultAuthModes = new EnumMap<MobileAppType, MobileAppAuthMode>(Map.of(
                MobileAppType.SMART_CONTROL_2, mobileAppSettings.smartControl2DefaultAuthMode
        ));

        // The configured default is applied only where that family's options list the mode.
        // Otherwise the first listed mode stays the default. For example, a CLIENT_CERTIFICATE
        // default changes VB_400 only, because V500 lists PROXIMITY alone.
        defaultAuthModes.forEach((app, authMode) ->
                mobileApps.getDevices().values().forEach(appMap -> {
                    var opts = appMap.get(app);
                    if (opts != null && opts.hasAuthMode(authMode)) {
                        opts.setDefaultAuthMode(authMode);
                    }
                })
        );

        return mobileApps;
    }

    /**
     * Returns the gesture actions each family may bind. A null family, VT, BW and any other
     * unlisted family get an empty set.
     */
    private static Set<GestureIntent> createGestureActions(DeviceProfileFamily deviceFamily) {
        var actions = new HashSet<GestureIntent>();
        if (deviceFamily == null) {
            return actions;
        }

        switch (deviceFamily) {
            case VB_400:
                actions.addAll(set(
                        NO_OP,
                        TOGGLE_RECORDING,
                        START_RECORDING,
                        STOP_RECORDING,
                        BOOKMARK,
                        SHUTDOWN,
                        BATTERY_STATUS,
                        ENTER_COVERT_MODE,
                        EXIT_COVERT_MODE,
                        TOGGLE_COVERT_MODE,
                        ENTER_SAFETY_MODE,
                        EXIT_SAFETY_MODE,
                        TOGGLE_SAFETY_MODE,
                        START_WIRELESS,
                        STOP_WIRELESS,
                        TOGGLE_WIRELESS,
                        START_PRE_RECORD,
                        STOP_PRE_RECORD,
                        TOGGLE_PRE_RECORD,
                        PAIR_PERIPHERAL,
                        BYPASS_PERIPHERAL_WARNING,
                        MUTE_AUDIO,
                        UNMUTE_AUDIO,
                        TOGGLE_AUDIO_MUTE,
                        CONNECT_PERIPHERAL
                ));
                break;
            case V200:
                actions.addAll(set(
                        NO_OP,
                        TOGGLE_RECORDING,
                        START_RECORDING,
                        STOP_RECORDING,
                        TOGGLE_PRE_RECORD,
                        ESCALATE
                ));
                break;
            case V500:
                actions.addAll(set(
                        NO_OP,
                        TOGGLE_RECORDING,
                        START_RECORDING,
                        STOP_RECORDING,
                        BOOKMARK,
                        SHUTDOWN,
                        ENTER_COVERT_MODE,
                        EXIT_COVERT_MODE,
                        TOGGLE_COVERT_MODE,
                        START_WIRELESS,
                        STOP_WIRELESS,
                        TOGGLE_WIRELESS,
                        START_PRE_RECORD,
                        STOP_PRE_RECORD,
                        TOGGLE_PRE_RECORD,
                        START_MOBILE_NETWORK,
                        STOP_MOBILE_NETWORK,
                        TOGGLE_MOBILE_NETWORK,
                        SHOW_BACKLIGHT,
                        CONNECT_PERIPHERAL,
                        MUTE_ALARMS,
                        UNMUTE_ALARMS,
                        TOGGLE_ALARMS_MUTE,
                        ESCALATE,
                        SHOW_OPERATOR_ID,
                        PAIR_PERIPHERAL,
                        BYPASS_PERIPHERAL_WARNING
                ));
                break;
            case VB:
                actions.addAll(set(
                        NO_OP,
                        TOGGLE_RECORDING,
                        START_RECORDING,
                        STOP_RECORDING,
                        BOOKMARK,
                        ENTER_COVERT_MODE,
                        EXIT_COVERT_MODE,
                        TOGGLE_COVERT_MODE,
                        START_WIRELESS,
                        STOP_WIRELESS,
                        TOGGLE_WIRELESS,
                        AUTHORIZE_AUDIO,
                        START_PRE_RECORD,
                        STOP_PRE_RECORD,
                        TOGGLE_PRE_RECORD
                ));
                break;
            // VT has no statements and is the last label, so it needs no break. Families with no
            // label here also yield an empty set.
            case VT:
                // no gestures for VT
        }

        return actions;
    }

    /**
     * Numeric limits and capability flags sent to the UI alongside the options. A limit left null
     * means no value is set for that family.
     */
    public static class DeviceProfileConfigParameters {
        public Integer maxPrerecordSecs;
        public Integer minRecordingAlarmIntervalSecs;
        public Integer maxRecordingAlarmIntervalSecs;
        public Integer maxPostrecordSecs;
        public boolean canIntegrateApxRadio;
        public boolean canConfigureMobileNetworkMode;
        public boolean canConfigureVideoResolutionFullHD = true;
        public boolean canConfigureDeviceHushMode = true;
        public boolean canConfigureAlarmModeMuted = true;
        // the order of this list will affect the allowed wifi modes shown in the UI drop-downs
        // e.g. whether AUTOMATIC or MANUAL is first
        public List<String> wifiModes = Collections.emptyList();
    }

    /**
     * A null family returns the default parameters: null limits, all three canConfigure flags
     * true, and an empty wifi mode list.
     */
    private static DeviceProfileConfigParameters createConfigParameters(DeviceProfileFamily deviceFamily,
                                                                        Settings settings) {
        DeviceProfileConfigParameters configParameters = new DeviceProfileConfigParameters();
        if (deviceFamily == null) {
            return configParameters;
        }
        // the order of this returned list is important to keep!
        configParameters.wifiModes = getAvailableWifiModes(deviceFamily)
                .stream()
                .map(DeviceNetworkConnectionMode::getValue)
                .toList();
        // This switch has no default, so any family other than VB_400, V200, V500, VB and VT keeps
        // the default limits and flags.
        switch (deviceFamily) {
            case VB_400:
            case V200:
            case V500:
                // These are the same limits for all three families. For example, a recording alarm
                // interval must fall within 5 to 600 seconds, and prerecord and postrecord may
                // each reach 120 seconds.
                configParameters.maxPrerecordSecs = 120;
                configParameters.minRecordingAlarmIntervalSecs = 5;
                configParameters.maxRecordingAlarmIntervalSecs = 600;
                configParameters.maxPostrecordSecs = 120;

                PreviewFeatureSettings previewFeatureSettings = settings.getPreviewFeatureSettings();
                configParameters.canIntegrateApxRadio = previewFeatureSettings.enableApxRadioIntegration;
                // Only V500 may configure the mobile network mode. This matches the mobile network
                // gestures it alone is offered.
                configParameters.canConfigureMobileNetworkMode = deviceFamily == DeviceProfileFamily.V500;
                if (deviceFamily == DeviceProfileFamily.V200) {
                    configParameters.canConfigureVideoResolutionFullHD = false;
                    configParameters.canConfigureDeviceHushMode = false;
                    configParameters.canConfigureAlarmModeMuted = false;
                }
                break;
            case VB:
                // VB allows up to 7200 seconds of prerecord. Its other limits stay null.
                configParameters.maxPrerecordSecs = 7200;
                break;
            case VT:
                configParameters.minRecordingAlarmIntervalSecs = 5;
                configParameters.maxRecordingAlarmIntervalSecs = 600;
                break;
        }
        return configParameters;
    }

    /**
     * The order in each list is the order the UI shows the modes, with the first one listed first
     * in the drop-down. Families not named here get an empty list.
     */
    private static List<DeviceNetworkConnectionMode> getAvailableWifiModes(DeviceProfileFamily deviceFamily) {
        return switch (deviceFamily) {
            case V200 -> List.of(
                    DeviceNetworkConnectionMode.AUTOMATIC
            );
            case VB_400, V500, VB -> List.of(
                    DeviceNetworkConnectionMode.AUTOMATIC,
                    DeviceNetworkConnectionMode.MANUAL
            );
            default -> Collections.emptyList();
        };
    }

    /**
     * Builds the whole DTO from one profile. The profile's family may be null, in which case every
     * part comes back empty or at its default values. settings is used for the mobile app options
     * even when the family is null.
     */
    public static DeviceProfileAllowedConfigurations fromProfile(DeviceProfile profile, Settings settings) {
        final var self = new DeviceProfileAllowedConfigurations();
        self.configOptions = createConfigOptions(profile, settings);
        self.actions = createGestureActions(profile.getFamily());
        self.configParameters = createConfigParameters(profile.getFamily(), settings);
        // getSafe on the support map picks out this family's app options. Only families in the map
        // have entries.
        self.mobileAppOptions = createMobileAppAllowedOptions(settings.getMobileAppSettings()).getSafe(profile.getFamily());

        return self;
    }

}
