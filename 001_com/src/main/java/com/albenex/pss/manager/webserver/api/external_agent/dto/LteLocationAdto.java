/*
 * Holds a device's cellular signal strength as its location, with equality and hash built from
 * that one value.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;

/**
 * A device connected over the mobile network, with its signal strength (0-100).
 */
public class LteLocationAdto {
    public Integer cellularStrengthPercentage;

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without its own check.
        return obj instanceof LteLocationAdto
                && ObjectUtil.areEqual(cellularStrengthPercentage, ((LteLocationAdto) obj).cellularStrengthPercentage);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(cellularStrengthPercentage);
    }
}
