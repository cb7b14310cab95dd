/*
 * Describes a device under camelCase or capitalized JSON keys; built from a model Device, it
 * copies only the serial number and leaves type, external id, manufacturer and model null.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.albenex.pss.manager.model.Device;
import com.google.gson.annotations.SerializedName;

public class DeviceDto {
    @SerializedName(value = "deviceType", alternate = "DeviceType")
    public String deviceType;
    @SerializedName(value = "externalId", alternate = "ExternalId")
    public String externalId;
    @SerializedName(value = "manufacturer", alternate = "Manufacturer")
    public String manufacturer;
    @SerializedName(value = "model", alternate = "Model")
    public String model;
    @SerializedName(value = "serialNumber", alternate = "SerialNumber")
    public String serialNumber;

    public DeviceDto() {
    }

    /**
     * A null device throws NullPointerException here, which is why CreateEvidenceDto checks for
     * null first.
     */
    public DeviceDto(Device device) {
        this.serialNumber = device.getSerialNumber();
    }
}
