package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The current status of an external agent device
 */
public enum ExternalAgentDeviceStatus
{
    CONNECTED,
    UNCONFIGURED,
    ERROR,
    DISCONNECTED
}
