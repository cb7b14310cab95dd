/*
 * Names the connection states a device can report, including unconfigured and error.
 */
package com.albenex.devAgent.impl.dto;

public enum ExternalAgentDeviceStatus {
    CONNECTED, UNCONFIGURED, ERROR, DISCONNECTED,
}
