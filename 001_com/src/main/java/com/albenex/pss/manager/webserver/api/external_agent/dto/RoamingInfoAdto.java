/*
 * Holds a device's roaming settings as nullable IDs plus a roaming mode and a config change time.
 * canUpdate gates on these fields, and equals and hashCode compare every field except
 * vehicleConfigChangeTime.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.device.DeviceRoamingMode;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;

/**
 * ADTO for transferring device roaming information.
 */
public class RoamingInfoAdto {

    public DeviceRoamingMode roamingMode;

    public Long basestationId;

    public Long assignedOperatorId;

    public Long defaultOwnerId;

    public Long deviceProfileId;

    public Long vehicleNetworkProfileId;

    public Long wifiProfileId;

    public Instant vehicleConfigChangeTime;

    /**
     * Needs Full mode plus both an assigned operator and a device profile, e.g. Full mode with
     * operator 5 but a null deviceProfileId gives false.
     */
    public boolean canUpdate() {
        return roamingMode == DeviceRoamingMode.Full && assignedOperatorId != null && deviceProfileId != null;
    }

    /**
     * vehicleConfigChangeTime is left out, so two instances differing only in that time are equal;
     * hashCode omits it too, keeping both consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        RoamingInfoAdto that = (RoamingInfoAdto) o;
        // The enum compares by identity, while the Long fields go through ObjectUtil.areEqual
        // instead of ==, which on boxed Longs compares references.
        return roamingMode == that.roamingMode &&
                ObjectUtil.areEqual(basestationId, that.basestationId) &&
                ObjectUtil.areEqual(assignedOperatorId, that.assignedOperatorId) &&
                ObjectUtil.areEqual(defaultOwnerId, that.defaultOwnerId) &&
                ObjectUtil.areEqual(deviceProfileId, that.deviceProfileId) &&
                ObjectUtil.areEqual(vehicleNetworkProfileId, that.vehicleNetworkProfileId) &&
                ObjectUtil.areEqual(wifiProfileId, that.wifiProfileId);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(roamingMode, basestationId, assignedOperatorId, defaultOwnerId, deviceProfileId, vehicleNetworkProfileId, wifiProfileId);
    }

}
