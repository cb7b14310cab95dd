/*
 * Shared vehicle-device profile settings, extended by the model-specific configuration classes,
 * with hooks that Gson calls around serialization. After reading JSON, values still written only
 * in legacy form (the RATF buffer flag and days, and the per-output "use delay" flags with one
 * shared delay) are turned into the newer fields; then the legacy fields are recomputed from the
 * newer ones. Before writing JSON the legacy fields are recomputed again, so the output carries
 * both forms. The RATF fields used here are inherited from DeviceProfileWgConfigAdto.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

public class DeviceProfileBaseVehicleConfigAdto extends DeviceProfileWgConfigAdto implements GsonObjectWithAdvancedSerialization {
    /**
     * Settings for one microphone source. Defaults are: cannot mute, always recorded, and unmuted
     * when recording starts.
     */
    public static class DeviceProfileVehicleMic {
        public boolean canMute = false;
        public DeviceProfileWGMicRecording recording = DeviceProfileWGMicRecording.ALWAYS;
        public boolean unmuteOnRecording = true;
        public String customMicName;

        /**
         * Gson's reflective adapter uses a no-argument constructor when one exists, so the field
         * initializers above supply defaults for keys absent from the JSON. customMicName stays
         * null in that case.
         */
        protected DeviceProfileVehicleMic() {}

        public DeviceProfileVehicleMic(final String customMicName) {
            this.customMicName = customMicName;
        }
    }

    public DeviceProfileWGTemperatureUnit temperatureUnit = DeviceProfileWGTemperatureUnit.CELSIUS;
    public DeviceProfileWGDistanceUnit distanceUnit = DeviceProfileWGDistanceUnit.METRIC;

    public boolean autoLogoutOnShutdown = false;
    public boolean gpsIncludeVehicleSpeedInMetadataFile = true;

    public boolean inCarCanEditDateTime = false;
    public DeviceProfileM500ConfigAdto.DeviceProfileWGReviewPermission inCarReviewPermission = DeviceProfileM500ConfigAdto.DeviceProfileWGReviewPermission.CURRENT_SESSION;

    public boolean pwrStartDvrOnIgnition = true;
    public boolean pwrStopDvrOnIgnition = true;
    public boolean pwrCanStopDvrWhileIgnitionOn = false;
    public boolean pwrStopOnIgnitionShutdownTimer = false;
    public Integer pwrIgnitionShutdownDeviceTimeout = 1800;
    public Integer pwrIgnitionShutdownWirelessTimeout = 1800;

    public boolean userLoginRequired = false;

    public boolean cameraIncludeBackgroundVideo = false;

    // Automation
    public boolean autoOnLights = false;
    /**
     * Kept only for old readers and writers; upgradeFields reads it and populateLegacyFields
     * rewrites it from autoOnLightsDelay. The same applies to the other deprecated UseDelay flags.
     */
    @Deprecated
    public boolean autoOnLightsUseDelay = false;
    public int autoOnLightsDelay = 0;
    public boolean autoOnLightsAutoStop = false;
    public boolean autoOnSiren = false;
    @Deprecated
    public boolean autoOnSirenUseDelay = false;
    public int autoOnSirenDelay = 0;
    public boolean autoOnSirenAutoStop = false;
    public boolean autoOnAux1 = false;
    @Deprecated
    public boolean autoOnAux1UseDelay = false;
    public int autoOnAux1Delay = 0;
    public boolean autoOnAux1AutoStop = false;
    public boolean autoOnAux2 = false;
    @Deprecated
    public boolean autoOnAux2UseDelay = false;
    public int autoOnAux2Delay = 0;
    public boolean autoOnAux2AutoStop = false;
    /**
     * The single shared delay of the legacy format; it is read only by upgradeFields, as the delay
     * for each output whose UseDelay flag was set.
     */
    @Deprecated
    public int autoDelay = 0;
    public boolean autoOnCrash = false;
    public int autoOnSpeed = -1;

    // Secondary Upload Server
    public String secondaryUploadServer;
    public Integer secondaryUploadServerPort;
    public Boolean secondaryUploadServerLte;

    public String secondaryDnsServer;
    public boolean locationEnabled = false;
    public boolean streamingEnabled = false;

    public int autoStopPromptDelay = 300;
    public int autoStopMaxEventTime = -1;

    @Override
    public void afterGsonDeserialize(final Set<String> deserializedFields, final Map<String, JsonElement> skippedFields) {
        upgradeFields(deserializedFields);
        populateLegacyFields();
    }

    @Override
    public void beforeGsonSerialize() {
        populateLegacyFields();
    }

    /**
     * A new field is derived only when its key was absent from the input and the matching legacy
     * key was present. If both keys were present, the new value wins and the legacy one is
     * ignored.
     */
    protected void upgradeFields(final Set<String> deserializedFields) {
        // Derive new fields from legacy ones when only the legacy fields were present
        if (!deserializedFields.contains("cameraRatfRetentionPolicy") //
                && deserializedFields.contains("cameraRatfBuffer")) {
            // Example: input with cameraRatfBuffer true and no retention policy yields
            // TIME_WINDOW; with false it yields NONE.
            this.cameraRatfRetentionPolicy = this.cameraRatfBuffer ? DeviceProfileWGRatfRetentionPolicy.TIME_WINDOW : DeviceProfileWGRatfRetentionPolicy.NONE;
        }
        if (!deserializedFields.contains("cameraRatfRetentionPolicyTimeWindowDays") //
                && deserializedFields.contains("cameraRatfBufferDays")) {
            this.cameraRatfRetentionPolicyTimeWindowDays = this.cameraRatfBufferDays;
        }

        if (!deserializedFields.contains("autoOnLightsDelay") //
                && deserializedFields.contains("autoOnLightsUseDelay")) {
            // Example: autoOnLightsUseDelay true with autoDelay 10 gives autoOnLightsDelay 10;
            // with the flag false the delay becomes 0 whatever autoDelay holds.
            this.autoOnLightsDelay = this.autoOnLightsUseDelay ? this.autoDelay : 0;
        }
        if (!deserializedFields.contains("autoOnSirenDelay") //
                && deserializedFields.contains("autoOnSirenUseDelay")) {
            this.autoOnSirenDelay = this.autoOnSirenUseDelay ? this.autoDelay : 0;
        }
        if (!deserializedFields.contains("autoOnAux1Delay") //
                && deserializedFields.contains("autoOnAux1UseDelay")) {
            this.autoOnAux1Delay = this.autoOnAux1UseDelay ? this.autoDelay : 0;
        }
        if (!deserializedFields.contains("autoOnAux2Delay") //
                && deserializedFields.contains("autoOnAux2UseDelay")) {
            this.autoOnAux2Delay = this.autoOnAux2UseDelay ? this.autoDelay : 0;
        }
    }

    /**
     * Derives each legacy field from its newer counterpart: the buffer flag is true only for the
     * TIME_WINDOW policy, and each UseDelay flag is true for any non-zero delay, so a delay of 0
     * gives false and 15 gives true.
     */
    protected void populateLegacyFields() {
        this.cameraRatfBuffer = this.cameraRatfRetentionPolicy == DeviceProfileWGRatfRetentionPolicy.TIME_WINDOW;
        this.cameraRatfBufferDays = this.cameraRatfRetentionPolicyTimeWindowDays;
        this.autoOnLightsUseDelay = this.autoOnLightsDelay != 0;
        this.autoOnSirenUseDelay = this.autoOnSirenDelay != 0;
        this.autoOnAux1UseDelay = this.autoOnAux1Delay != 0;
        this.autoOnAux2UseDelay = this.autoOnAux2Delay != 0;
    }
}
