package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from Boundary Service to Core indicating BWC device status
 * or notification result.
 */
public class BoundaryDeviceStatusMsg {

    /** Identifies the Boundary Service instance. */
    public String serviceInstanceId;

    /** {@link com.albenex.pss.onvif.core.DeviceIdentifier} for the device */
    public String did;
    public String serialNumber;
    public String deviceId;

    /**
     * No-arg constructor, kept for JSON decoding.
     */
    public BoundaryDeviceStatusMsg() {
    }

    @Override
    public String toString() {
        return "BoundaryDeviceStatusMsg ["
                + "serviceInstanceId=" + serviceInstanceId
                + ", did=" + did
                + ", serialNumber=" + serialNumber
                + ", deviceId=" +deviceId
                + "]";
    }
}
