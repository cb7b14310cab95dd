/*
 * Lists the device profiles of one profile family: one default profile plus the other profiles.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;

import java.util.List;

public class EffectivePermissionsDeviceProfilesAdto {
    public DeviceProfileSummaryAdto defaultProfile;
    public DeviceProfileFamily family;
    public List<DeviceProfileSummaryAdto> otherProfiles;
}
