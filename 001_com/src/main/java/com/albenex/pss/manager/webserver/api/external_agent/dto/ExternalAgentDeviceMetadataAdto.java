/*
 * Records which operator a device was assigned to and whether that operator should be reassigned
 * to it. It provides value equality over both fields and a short text form.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

public class ExternalAgentDeviceMetadataAdto
{
    @Schema(description = "Information about the operator assigned to this device")
    public DeviceOperatorMetadata operator;
    @Schema(description = "Whether the operator should be reassigned to this device")
    public Boolean reassign;

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof ExternalAgentDeviceMetadataAdto))
            return false;

        ExternalAgentDeviceMetadataAdto other = (ExternalAgentDeviceMetadataAdto)obj;
        return ObjectUtil.areEqual(operator, other.operator) && ObjectUtil.areEqual(reassign, other.reassign);
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCode(operator, reassign);
    }

    @Override
    public String toString()
    {
        // " (reassign)" is appended only when reassign is TRUE. Null and false print nothing. For
        // example, operator X with reassign TRUE gives "{operator=X (reassign)}".
        return "{operator=" + operator + ((reassign != null && reassign.booleanValue()) ? " (reassign)" : "") + "}";
    }
}
