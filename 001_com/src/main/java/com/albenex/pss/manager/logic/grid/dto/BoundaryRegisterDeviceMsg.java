package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from Core to a Boundary Service node to report registration status of a new device
 */
public class BoundaryRegisterDeviceMsg {

    /** Identifies the Boundary Service instance. */
    public String serviceInstanceId;

    /** DeviceName of the device */
    public String deviceName;

    /** SerialNumber of the device */
    public String serialNumber;

    /** {@link com.albenex.pss.onvif.core.DeviceIdentifier} for the device */
    public String deviceId;

    /** Type of device registration. */
    public BoundaryRegisterDeviceType type;

    /**
     * No-arg constructor, kept for JSON decoding.
     */
    public BoundaryRegisterDeviceMsg() {
    }

    @Override
    public String toString() {
        // deviceName is not included in this output.
        return "BoundaryRegisterDeviceMsg ["
                + "serviceInstanceId=" + serviceInstanceId
                + ", serialNumber=" + serialNumber
                + ", deviceId=" + deviceId
                + ", type=" + type
                + "]";
    }
}
