/*
 * Holds the properties shared by the device families' configuration models and keeps the
 * deprecated recording-buffer fields in step with their replacements. setDefaults assigns every
 * field declared here plus the inherited preEventRecording. After deserialization, upgradeFields
 * fills the new retention fields from old input, then populateLegacyFields rewrites the deprecated
 * pair from the new values. The same rewrite runs before serialization, so the deprecated fields
 * always mirror the current settings when written out.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

public class DeviceProfileWgBwcCommonProperties
        extends DeviceProfileWgConfigAdto
        implements GsonObjectWithAdvancedSerialization {

    public static enum DeviceProfileWGUploadEventType {
        CRITICAL, ALL
    }

    public static enum DeviceProfileWGUploadEventMode {
        AUTO, MANUAL, NONE
    }

    public boolean scSecurityEnabled;
    public String scAdminPassword;
    public boolean scMobileSecurityEnabled;
    public String scMobileAdminPassword;
    public boolean gpsForceOff;
    public boolean cameraStartConfirmation;
    public int cameraStopButtonHoldSecs;
    public int cameraStartButtonHoldSecs;

    public DeviceProfileWGMicRecording primaryMicMode;
    public boolean allowPrimaryMicContinuousMute;
    public boolean allowPrimaryMicMute;

    public int maxMicContinuousMute;
    public int mutePeriodicAlert;

    public boolean allowBookmarks;
    public boolean allowSnapshots;

    public boolean wifiEnableLocationReporting;
    public boolean wifiEnableStreaming;
    public DeviceProfileWGUploadEventMode wifiEnableUploadMode;
    public DeviceProfileWGUploadEventType wifiUploadEventType;

    public boolean smartControlEnabled;
    public boolean apxRadioIntegration;

    /**
     * Not called by any constructor. A plain new instance leaves these fields at Java defaults
     * (false, 0, null), so the subclasses' getDefault methods are the way to get a configured
     * instance.
     */
    public void setDefaults() {
        scSecurityEnabled = true;
        scAdminPassword = "";
        scMobileSecurityEnabled = false;
        scMobileAdminPassword = "";
        gpsForceOff = false;
        cameraStartConfirmation = false;
        cameraStopButtonHoldSecs = 0;
        cameraStartButtonHoldSecs = 0;
        primaryMicMode = DeviceProfileWGMicRecording.ALWAYS;
        allowPrimaryMicContinuousMute = false;
        allowPrimaryMicMute = true;
        maxMicContinuousMute = 0;
        mutePeriodicAlert = 0;
        allowBookmarks = false;
        allowSnapshots = false;
        wifiEnableLocationReporting = false;
        wifiEnableStreaming = false;
        wifiEnableUploadMode = DeviceProfileWGUploadEventMode.NONE;
        wifiUploadEventType = DeviceProfileWGUploadEventType.ALL;
        smartControlEnabled = true;
        apxRadioIntegration = false;

        preEventRecording = 0;
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
        upgradeFields(deserializedFields);
        populateLegacyFields();
    }

    @Override
    public void beforeGsonSerialize() {
        populateLegacyFields();
    }

    /**
     * Fills a new field only when the input lacked it but had its old counterpart. For example,
     * input with cameraRatfBuffer true and cameraRatfBufferDays 30 but no new fields gives policy
     * NONE (whatever the old boolean was) and a 30-day window. Input that already has the new
     * fields is left unchanged.
     */
    private void upgradeFields(Set<String> deserializedFields) {
        if (!deserializedFields.contains("cameraRatfRetentionPolicy") && deserializedFields.contains("cameraRatfBuffer")) {
            cameraRatfRetentionPolicy = DeviceProfileWGRatfRetentionPolicy.NONE;
        }
        if (!deserializedFields.contains("cameraRatfRetentionPolicyTimeWindowDays") && deserializedFields.contains("cameraRatfBufferDays")) {
            cameraRatfRetentionPolicyTimeWindowDays = this.cameraRatfBufferDays;
        }
    }

    @SuppressWarnings("deprecation")
    private void populateLegacyFields() {
        this.cameraRatfBuffer = false;
        this.cameraRatfBufferDays = cameraRatfRetentionPolicyTimeWindowDays;
    }

}
