/*
 * Holds the device profile settings shared by several device families and serialised with Gson,
 * while concrete subclasses fix the family and adjust the defaults. Before deserialisation
 * setDefaults fills in the defaults, so any field missing from the JSON keeps its default. After
 * deserialisation, upgradeFields maps the deprecated companion-app fields onto their replacements.
 * Then sanitizeFields repairs the nested settings, and populateLegacyFields copies the current
 * values back into the deprecated fields. Serialisation runs the same sanitise-then-mirror pair,
 * so the deprecated fields that are written out are derived from the current ones. The requires...
 * predicates work out the operator pairing needs from the mobile app, holster-aware and radio
 * settings.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceBluetoothRadioFilter;
import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.model.DeviceProfileChargingLedBehaviour;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.DeviceProfileVideoTuningProfile;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

/**
 * Abstract with a protected constructor, so instances come from a subclass's getDefault or from
 * Gson deserialisation, and both of those paths run setDefaults.
 */
public abstract class PssxDeviceProfileConfiguration implements GsonObjectWithAdvancedSerialization {

    public static final DeviceProfileVideoOptimisation DEFAULT_VIDEO_OPTIMISATION = DeviceProfileVideoOptimisation.BALANCED;
    public static final DeviceProfileVideoEncoder DEFAULT_VIDEO_ENCODER = DeviceProfileVideoEncoder.H264;

    /**
     * Applied only through the parDelaySeconds field initialiser, not by setDefaults.
     */
    public static final int DEFAULT_PAR_DELAY_SECS = 120;
    public static final int DEFAULT_SUPPRESS_RECORDING_MS = 750;

    /**
     * The default sits on the lower bound of the PAR_PROXIMITY_RSSI range, -120 to -40.
     */
    public static final int DEFAULT_PAR_PROXIMITY_RSSI = -120;
    /**
     * 300000 ms is five minutes; setDefaults assigns it to parBeaconTimeoutMs.
     */
    public static final int DEFAULT_PAR_BEACON_TIMEOUT_MS = 300000;

    public static final int PAR_PROXIMITY_RSSI_MIN = -120;
    public static final int PAR_PROXIMITY_RSSI_MAX = -40;

    public enum DeviceProfileRecordAutomatically {
        OFF,
        ALWAYS,
        ONCE
    }

    /**
     * Set once by the constructor; setDefaults reads it to choose the default gestures, so it must
     * already be set when setDefaults runs.
     */
    public final DeviceProfileFamily family;

    public boolean alarmOnStorageFull;
    public boolean alarmOnLowBattery;
    public boolean alarmOnStartStopRecording;
    public int alarmWhileRecordingPeriod;
    public boolean hushModeAlarmsEnabled;
    public boolean hideAllLeds;

    public boolean frontLedsEnabled;
    public boolean usbLedsEnabled;
    public boolean suspendLedEnabled;
    public boolean usbBuzzerEnabled;

    public boolean prerecordLedEnabled;

    public DeviceLedPatternSettings ledPatternSettings;
    public RecordingAlarmSettings recordingAlarmSettings;

    public boolean shoulderLedEnabled;

    public DeviceProfileChargingLedBehaviour chargingLedBehaviourSetting;

    public boolean burnInDateTime;
    public boolean overwriteFootageWhenFull;

    public int prerecordSeconds;

    public boolean recordAudio;
    public boolean gpsEnabled;

    public boolean prerecordAudio;

    public boolean streamingOnly;

    public boolean prerecordVideo;
    public boolean routineRecordingEnabled;
    public int maxRecordingFileDurationSeconds;
    public int postrecordSeconds;

    public DeviceProfileRecordAutomatically recordAutomatically;
    public boolean allowRecordingInHushMode;

    public boolean audioInitiallyMuted;

    public boolean bookmarksArePhotos;
    public String timeZone;
    public int idleOffSinceChargerSecs;

    /**
     * The initialiser and setDefaults both pick STANDBY; the V200 default overrides it with
     * SHUTDOWN.
     */
    public DeviceProfileIdleBehaviour idleBehaviour = DeviceProfileIdleBehaviour.STANDBY;

    /**
     * Any positive count makes requiresBleOperatorMac true.
     */
    public int yaHolsterAwareCount;
    public boolean yaHolsterAwarePool;
    public boolean yaHolsterAwareBroadcastEnable;

    public boolean parEnabled;
    /**
     * parDelaySeconds, parSensitivityRangeRssi and suppressRecordingMs take their defaults from
     * field initialisers, and setDefaults never reassigns them.
     */
    public int parDelaySeconds = DEFAULT_PAR_DELAY_SECS;

    public int parBeaconTimeoutMs;
    public int parSensitivityRangeRssi = DEFAULT_PAR_PROXIMITY_RSSI;

    /**
     * NONE means no app. COMPANION_APP or SMART_CONTROL decides which connection methods
     * supportsConnectionMethod accepts.
     */
    public MobileAppType mobileAppEnabled;

    public MobileAppAuthMode mobileAppAuthMode;
    public CompanionAppConnectionMethod companionAppConnectionMethod;
    public boolean companionAppEnableAgentLocation;
    public boolean companionAppEnableAgentLiveStream;

    public int suppressRecordingMs = DEFAULT_SUPPRESS_RECORDING_MS;
    public boolean safetyModeOnUndockIdle;

    public DeviceProfileVideoResolution videoResolution;
    public DeviceProfileVideoOptimisation videoOptimisation;
    public DeviceProfileVideoEncoder videoEncoder;
    public int frameRate;
    public boolean imageStabilisation;

    /**
     * Boxed so it can stay null; among the defaults shown, only the VB400 default sets it, to 100.
     */
    public Integer exposureSetting;
    public DeviceProfileVideoTuningProfile videoTuningProfile;

    public DeviceProfileAudioCodec audioCodec;
    public DeviceProfileAudioProfile audioProfile;

    public boolean volumeResetOnDocking;
    public boolean twoWayAudioEnable;

    public DeviceModeSettings deviceModeSettings;

    public DeviceProfileButtonTiming holdTiming;
    public DeviceProfileButtonTiming doubleClickTiming;

    public GesturesAdto gestures;

    /**
     * Any value other than NONE makes requiresBluetoothOperatorMac true, whatever the app settings
     * are.
     */
    public DeviceBluetoothRadioType bluetoothRadioType = DeviceBluetoothRadioType.NONE;
    public DeviceBluetoothRadioFilter bluetoothRadioFilter;
    public boolean radioEmergencyActivatesRecordings;

    public GsmPowerBehaviour mobileNetworkConnection;

    /**
     * The three deprecated fields are read only by upgradeFields and are rewritten by
     * populateLegacyFields after every deserialisation and before every serialisation.
     */
    @Deprecated
    public boolean companionAppBluetooth;

    @Deprecated
    public boolean companionAppEnabled;

    @Deprecated
    public String companionAppOs;

    // New instances of subclasses should be created using a getDefault method or
    // deserialised and use @beforeGsonDeserialize to set defaults.
    protected PssxDeviceProfileConfiguration(DeviceProfileFamily family) {
        this.family = family;
    }

    /**
     * This method should never be called directly outside the deserialisation process.
     * Call 'getDefault()' on the relevant implementation of the class instead.
     */
    protected void setDefaults() {

        // Set default values
        alarmOnStorageFull = true;
        alarmOnLowBattery = true;
        alarmOnStartStopRecording = true;

        burnInDateTime = true;
        recordAudio = true;
        prerecordAudio = true;
        prerecordVideo = true;

        routineRecordingEnabled = false;
        idleBehaviour = DeviceProfileIdleBehaviour.STANDBY;
        maxRecordingFileDurationSeconds = 1800;

        holdTiming = DeviceProfileButtonTiming.NORMAL;
        doubleClickTiming = DeviceProfileButtonTiming.NORMAL;

        parBeaconTimeoutMs = DEFAULT_PAR_BEACON_TIMEOUT_MS;

        audioProfile = DeviceProfileAudioProfile.OUTDOOR;

        videoResolution = DeviceProfileVideoResolution.FULL_HD;
        audioCodec = DeviceProfileAudioCodec.AAC;

        mobileAppEnabled = MobileAppType.NONE;
        // Reset to null on purpose, so an auth mode is never left behind without an app being
        // chosen.
        mobileAppAuthMode = null;
        companionAppConnectionMethod = CompanionAppConnectionMethod.WIFI;

        frontLedsEnabled = true;
        usbLedsEnabled = true;

        gpsEnabled = false;
        suspendLedEnabled = true;
        // Gestures depend on the family, so the defaults differ per subclass even though this
        // method is shared.
        gestures = GesturesAdto.getDefaultGestures(family);
        usbBuzzerEnabled = true;
        prerecordLedEnabled = true;

        hushModeAlarmsEnabled = false;
        // Each nested settings object gets a fresh default here; sanitizeFields later replaces or
        // repairs whatever the JSON supplied.
        deviceModeSettings = DeviceModeSettings.getDefaultDeviceModeSettings();
        ledPatternSettings = DeviceLedPatternSettings.getDefault();
        recordingAlarmSettings = RecordingAlarmSettings.getDefaultRecordingAlarmSettings();

        allowRecordingInHushMode = true;
        videoOptimisation = DEFAULT_VIDEO_OPTIMISATION;
        videoEncoder = DEFAULT_VIDEO_ENCODER;
        safetyModeOnUndockIdle = false;
        recordAutomatically = DeviceProfileRecordAutomatically.OFF;
        bookmarksArePhotos = false;
        imageStabilisation = false;
        twoWayAudioEnable = false;
        shoulderLedEnabled = true;
        volumeResetOnDocking = false;
        yaHolsterAwareBroadcastEnable = false;
        chargingLedBehaviourSetting = DeviceProfileChargingLedBehaviour.ACTIVE_GREEN;
        mobileNetworkConnection = GsmPowerBehaviour.ALWAYS_ON;
    }

    @Override
    public void beforeGsonDeserialize() {
        // Running setDefaults before the JSON is applied means absent fields keep these defaults
        // instead of Java's false, 0 or null.
        setDefaults();
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
        // The order matters: upgradeFields must read the legacy values before populateLegacyFields
        // overwrites them. For example, JSON with companionAppBluetooth true and no
        // companionAppConnectionMethod gives BLUETOOTH, and companionAppBluetooth is then
        // recomputed as true.
        upgradeFields(deserializedFields);
        sanitizeFields();
        populateLegacyFields();
    }

    @Override
    public void beforeGsonSerialize() {
        sanitizeFields();
        populateLegacyFields();
    }

    /**
     * A new field is set only when it is absent from the JSON and its legacy counterpart is
     * present, so an explicit new value always wins over the legacy one.
     */
    private void upgradeFields(Set<String> deserializedFields) {
        /**
         * Accepting changes made externally; if the old companionAppBluetooth field is present then
         * see if we can deduce the new companionAppConnectionMethod from that so the gui only sees
         * the new format.
         * For internal useage we want the behaviour when updating companionAppConnectionMethod to just
         * update companionAppConnectionMethod.
         */
        if (!deserializedFields.contains("companionAppConnectionMethod") &&
                deserializedFields.contains("companionAppBluetooth")) {
            // The connection method still holds the WIFI default from setDefaults here, so the
            // legacy flag decides the value.
            this.companionAppConnectionMethod = this.companionAppBluetooth ?
                    CompanionAppConnectionMethod.BLUETOOTH : CompanionAppConnectionMethod.WIFI;
        }

        // Deal with legacy companionAppEnabled field and work out the superset value of mobileAppEnabled.
        if (!deserializedFields.contains("mobileAppEnabled") &&
                deserializedFields.contains("companionAppEnabled") && this.companionAppEnabled) {
            // When the legacy flag is false or absent, mobileAppEnabled keeps the NONE that
            // setDefaults assigned.
            this.mobileAppEnabled = MobileAppType.COMPANION_APP; // upgrade to new format.
        }
    }

    /**
     * The sanitize helpers return an object that is assigned back, so a replacement they create
     * takes the place of the field's value; a null ledPatternSettings gets a fresh default.
     */
    private void sanitizeFields() {
        GesturesAdto.cleanupGestures(gestures);
        deviceModeSettings = DeviceModeSettings.sanitize(deviceModeSettings);
        recordingAlarmSettings = RecordingAlarmSettings.sanitize(recordingAlarmSettings);

        if (ledPatternSettings == null) {
            ledPatternSettings =  DeviceLedPatternSettings.getDefault();
        }
    }

    /**
     * The mirrored values depend only on the current fields, so SMART_CONTROL yields
     * companionAppEnabled false, and companionAppOs is derived from mobileAppEnabled rather than
     * being stored.
     */
    private void populateLegacyFields() {
        // Mirror the current settings into the deprecated fields.
        this.companionAppBluetooth = companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH;
        this.companionAppEnabled = mobileAppEnabled == MobileAppType.COMPANION_APP;
        this.companionAppOs = mobileAppEnabled == MobileAppType.COMPANION_APP? "ANDROID" : "IOS";
    }

    /**
     * The mutex is needed whenever either kind of operator MAC is needed.
     */
    public boolean requiresOperatorPairingMutex() {
        return requiresBleOperatorMac() || requiresBluetoothOperatorMac();
    }

    /**
     * For example, yaHolsterAwareCount 0 with SMART_CONTROL still gives true, because any app
     * other than NONE counts.
     */
    public boolean requiresBleOperatorMac() {
        return this.yaHolsterAwareCount > 0 || this.isMobileAppEnabled();
    }

    /**
     * For example, COMPANION_APP over WIFI with radio type NONE gives false, while COMPANION_APP
     * over BLUETOOTH gives true.
     */
    public boolean requiresBluetoothOperatorMac() {
        return (this.isMobileAppEnabled() && this.companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH)
                || this.bluetoothRadioType != DeviceBluetoothRadioType.NONE;
    }

    /**
     * The check compares against NONE, so a null mobileAppEnabled counts as enabled.
     */
    public boolean isMobileAppEnabled() {
        return this.mobileAppEnabled != MobileAppType.NONE;
    }

    /**
     * WIFI, WIFI_DIRECT and BLUETOOTH need COMPANION_APP, WIFI_ACCESS_POINT needs SMART_CONTROL,
     * and any other constant gives false. A null connectionMethod makes the switch throw
     * NullPointerException.
     */
    public static boolean supportsConnectionMethod(CompanionAppConnectionMethod connectionMethod,
            PssxDeviceProfileConfiguration config) {
        return switch (connectionMethod) {
            case WIFI, WIFI_DIRECT, BLUETOOTH -> config.mobileAppEnabled == MobileAppType.COMPANION_APP;
            case WIFI_ACCESS_POINT -> config.mobileAppEnabled == MobileAppType.SMART_CONTROL;
            default -> false;
        };
    }

    /**
     * Returns false when gestures is null; otherwise the decision is left to
     * GesturesAdto.isIntentAvailable with every intent passed.
     */
    public boolean hasGestureIntent(GestureIntent... intents) {
        return gestures != null && gestures.isIntentAvailable(intents);
    }
}
