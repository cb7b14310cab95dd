/*
 * Describes a device's docking state, docking count and maximum upload speed in bits per second.
 */
package com.albenex.devAgent.impl.dto;

public class ExternalAgentDeviceLocationDto {
    public Boolean docked;
    public Integer dockingCount;
    public Long maxUploadSpeed_bps;
}
