/*
 * Minimal VT profile holding only the audio, streaming, burn-in, time zone and recording-alarm
 * settings. getDefault sets the audio and burn-in flags itself, while setDefaults seeds only
 * recordingAlarmSettings.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

/**
 * Based on PssxDeviceProfileConfiguration.
 * Some non-supported fields removed and others that are no longer needed
 */
public class VTDeviceProfileConfiguration implements GsonObjectWithAdvancedSerialization {

    public boolean recordAudio;
    public boolean streamingOnly;
    public boolean burnInDateTime;

    public String timeZone;
    public RecordingAlarmSettings recordingAlarmSettings;

    public static VTDeviceProfileConfiguration getDefault() {
        VTDeviceProfileConfiguration configuration = new VTDeviceProfileConfiguration();
        configuration.recordAudio = true;
        configuration.burnInDateTime = true;
        // Deserialisation runs setDefaults alone, so a recordAudio or burnInDateTime missing from
        // the JSON stays false, whereas getDefault makes both true.
        configuration.setDefaults();
        return configuration;
    }

    private void setDefaults() {
        recordingAlarmSettings = RecordingAlarmSettings.getDefaultRecordingAlarmSettings();
    }

    @Override
    public void beforeGsonDeserialize() {
        setDefaults();
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
        sanitizeFields();
    }

    @Override
    public void beforeGsonSerialize() {
        sanitizeFields();
    }

    /**
     * Only the alarm settings are sanitised; timeZone is left as read and stays null unless the
     * JSON supplies it.
     */
    private void sanitizeFields() {
        recordingAlarmSettings = RecordingAlarmSettings.sanitize(recordingAlarmSettings);
    }
}
