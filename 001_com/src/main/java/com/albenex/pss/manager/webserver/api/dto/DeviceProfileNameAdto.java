/*
 * Builds API views of device profiles. The constructor copies id, name and family from a
 * DeviceProfile and reads four capability flags from its parsed configuration. fromProfile turns
 * away null and transient profiles, and fromProfiles maps a whole list through fromProfile,
 * dropping those entries. The fields carry Swagger schema descriptions for the generated API docs.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class DeviceProfileNameAdto {

    @Schema(description = "Unique identification")
    public long id;

    @Schema(description = "Name")
    public String name;

    @Schema(description = "Device profile family")
    public DeviceProfileFamily family;

    @Schema(description = "Is compatible with RTSP")
    public Boolean isCompatibleWithRtsp;

    @Schema(description = "Does profile require pairing mutex")
    public Boolean requiresPairingMutex;

    @Schema(description = "Does profile require WiFi")
    public Boolean requiresWifi;

    @Schema(description = "Does profile prohibit use of a WiFi profile")
    public Boolean prohibitsWifi;

    /**
     * Leaves every field at its Java default: id 0 and the others null.
     */
    protected DeviceProfileNameAdto() {
    }

    public DeviceProfileNameAdto(DeviceProfile profile) {
        id = profile.getId();
        name = profile.getName();
        family = profile.getFamily();
        // Parsed once into a local so all four flags come from the same configuration object. If
        // it returned null, the next line would throw NullPointerException.
        DeviceProfileConfiguration parsedConfiguration = profile.getParsedConfiguration();
        isCompatibleWithRtsp = parsedConfiguration.isCompatibleWithRtsp();
        requiresPairingMutex = parsedConfiguration.requiresOperatorPairingMutex();
        requiresWifi = parsedConfiguration.requiresWifi();
        prohibitsWifi = parsedConfiguration.prohibitsWifiProfile();
    }

    /**
     * Never returns null. Null or transient entries are skipped, so the result can be shorter than
     * the input: three profiles with one transient give two items. A null list throws
     * NullPointerException.
     */
    public static List<DeviceProfileNameAdto> fromProfiles(List<DeviceProfile> profiles) {
        List<DeviceProfileNameAdto> results = new ArrayList<>();
        for (DeviceProfile profile : profiles) {
            DeviceProfileNameAdto r = fromProfile(profile);
            if (r != null) {
                results.add(r);
            }
        }
        return results;
    }

    /**
     * Returns null rather than throwing for a null or transient profile, so direct callers must
     * check the result.
     */
    public static DeviceProfileNameAdto fromProfile(DeviceProfile profile) {
        return profile != null && !profile.isTransient() ? new DeviceProfileNameAdto(profile) : null;
    }
}
