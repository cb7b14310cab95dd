/*
 * Stand-alone profile for the VB family, which does not extend PssxDeviceProfileConfiguration, so
 * it repeats a subset of those fields and the same Gson hook pattern. Defaults are set before
 * deserialisation, and the settings are sanitised after deserialisation and before serialisation.
 * It has no legacy-field upgrade or mirroring step, and it adds audioConsentRequired and
 * enhancedNightVision, which the shared class lacks.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

/**
 * Based on PssxDeviceProfileConfiguration with some non-supported fields removed
 */
public class VBDeviceProfileConfiguration implements GsonObjectWithAdvancedSerialization {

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

    public boolean burnInDateTime;
    public boolean overwriteFootageWhenFull;

    public int prerecordSeconds;

    public boolean recordAudio;
    public boolean gpsEnabled;

    /**
     * Defaults to false in setDefaults.
     */
    public boolean audioConsentRequired;
    public boolean prerecordAudio;

    public boolean streamingOnly;

    public int idleOffSinceChargerSecs;

    public DeviceProfileVideoResolution videoResolution;
    public int frameRate;
    public boolean enhancedNightVision;

    public DeviceModeSettings deviceModeSettings;

    public GesturesAdto gestures;

    /**
     * Public, and leaves every field at Java's false, 0 or null until setDefaults runs through
     * getDefault or beforeGsonDeserialize.
     */
    public VBDeviceProfileConfiguration() {
    }

    public static VBDeviceProfileConfiguration getDefault() {
        VBDeviceProfileConfiguration configuration = new VBDeviceProfileConfiguration();
        configuration.setDefaults();
        return configuration;
    }

    /**
     * Private, so only getDefault and beforeGsonDeserialize reach it, and both run it before
     * anything else touches the fields.
     */
    private void setDefaults() {

        // Set default values
        alarmOnStorageFull = true;
        alarmOnLowBattery = true;
        alarmOnStartStopRecording = true;

        burnInDateTime = true;
        recordAudio = true;
        prerecordAudio = true;

        videoResolution = DeviceProfileVideoResolution.FULL_HD;
        // Unlike the shared class, where only subclass defaults set frameRate, the frame rate is
        // set here directly.
        frameRate = 25;
        enhancedNightVision = false;

        frontLedsEnabled = true;
        usbLedsEnabled = true;
        gpsEnabled = false;
        suspendLedEnabled = true;
        // The class has no family field, so the VB family is passed explicitly.
        gestures = GesturesAdto.getDefaultGestures(DeviceProfileFamily.VB);

        audioConsentRequired = false;

        usbBuzzerEnabled = true;
        prerecordLedEnabled = true;

        hushModeAlarmsEnabled = false;
        deviceModeSettings = DeviceModeSettings.getDefaultDeviceModeSettings();
        ledPatternSettings = DeviceLedPatternSettings.getDefault();
        recordingAlarmSettings = RecordingAlarmSettings.getDefaultRecordingAlarmSettings();
    }

    @Override
    public void beforeGsonDeserialize() {
        setDefaults();
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
        // The deserialised field names are ignored because this class has no legacy fields to
        // upgrade.
        sanitizeFields();
    }

    @Override
    public void beforeGsonSerialize() {
        sanitizeFields();
    }

    /**
     * Mirrors the shared class: the nested settings are replaced by whatever sanitize returns, and
     * a null ledPatternSettings gets a fresh default.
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
     * Returns false when gestures is null; otherwise the result comes from
     * GesturesAdto.isIntentAvailable.
     */
    public boolean hasGestureIntent(GestureIntent... intents) {
        return gestures != null && gestures.isIntentAvailable(intents);
    }
}
