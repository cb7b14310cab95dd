package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;

/**
 * A device attached to a USB base, named by the base's identifier.
 */
public class UsbBaseLocationAdto {
    public String identifier;

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so no null check is needed. The identifier alone decides
        // equality.
        return obj instanceof UsbBaseLocationAdto
                && ObjectUtil.areEqual(identifier, ((UsbBaseLocationAdto) obj).identifier);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(identifier);
    }
}
