/*
 * Describes a device profile by name, family, UUID, version and a JSON configuration string, and
 * builds default configurations for devices being unassigned. Both configForUnassign and
 * createForUnassign start from DeviceProfileConfiguration.getDefault for the family and then call
 * applyPrerecord, which sets one day of prerecording for the families it handles.
 * createForUnassign also fills in a transient profile named "unassigned".
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class DeviceProfileCdto {

    @SerializedName(value = "n")
    public String name;
    @SerializedName(value = "f")
    public DeviceProfileFamily family;
    @SerializedName(value = "u")
    public UUID uuid;
    @SerializedName(value = "v")
    public int globalVersion;
    /**
     * Holds the configuration as a JSON string; createForUnassign fills it from
     * DeviceProfileConfiguration.toJsonString.
     */
    @SerializedName(value = "c")
    public String configuration;
    @SerializedName(value = "t")
    public boolean isTransient;

    /**
     * Create a default configuration, for an unassigned device of the specified
     * device family.
     */
    public static DeviceProfileConfiguration configForUnassign(DeviceProfileFamily family) {

        // The family must be non-null here: unlike createForUnassign, no fallback is applied, and
        // a switch on a null enum in applyPrerecord throws NullPointerException.
        DeviceProfileConfiguration config = DeviceProfileConfiguration.getDefault(family);

        applyPrerecord(family, config);

        return config;
    }

    /**
     * Create a transient, pseudo DeviceProfile, for use when unassigning a device
     * with no actual DeviceProfile. This isn't for persistence, but for
     * pretend-assignment.
     */
    public static DeviceProfileCdto createForUnassign(DeviceProfileFamily family, boolean skipConfig) {

        DeviceProfileCdto profileCdto = new DeviceProfileCdto();
        profileCdto.isTransient = true;
        profileCdto.name = "unassigned";
        // A null family falls back to GENERIC, so the switch in applyPrerecord never sees null.
        profileCdto.family = (family == null) ? DeviceProfileFamily.GENERIC : family;
        // With skipConfig set, the configuration field stays null and only the name, family and
        // transient flag are filled.
        if (!skipConfig) {

            DeviceProfileConfiguration defaultConfig = DeviceProfileConfiguration.getDefault(profileCdto.family);
            applyPrerecord(profileCdto.family, defaultConfig);

            profileCdto.configuration = defaultConfig.toJsonString();
        }

        return profileCdto;
    }

    private static void applyPrerecord(DeviceProfileFamily family, DeviceProfileConfiguration config) {

        // prerecord a full day on every supported family
        switch (family) {
            case VB_400:
            case V500:
            case V200:
                // 24 * 3600 = 86400 seconds, one full day; these three families keep the value in
                // the sub-configuration that getPssxConfiguration(family) returns.
                config.getPssxConfiguration(family).prerecordSeconds = 24 * 3600;
                break;
            case VB:
                // The VB family keeps its own sub-configuration in the vb field.
                config.vb.prerecordSeconds = 24 * 3600;
                break;
            // Any other family, GENERIC included, keeps the default prerecord value from
            // getDefault.
            default:
                // nothing
        }

    }

    /**
     * Shorthand that always builds and serializes the default configuration.
     */
    public static DeviceProfileCdto createForUnassign(DeviceProfileFamily family) {
        return createForUnassign(family, false);
    }

}
