/*
 * Lists why a device's status changed. USB_RESET is the only reason defined.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum ExternalAgentDeviceStatusChangeReason
{
    USB_RESET
}
