/*
 * Holds a device's hardware revision and UI layout as strings.
 */
package com.albenex.devAgent.impl.dto;

@SuppressWarnings("unused")
public class ExternalAgentHardwareDto {
    public String hardwareRevision;
    public String uiLayout;
}
