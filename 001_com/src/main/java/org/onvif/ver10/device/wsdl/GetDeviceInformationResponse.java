/*
 * Carries the device-information reply as a JAXB root element with five optional text fields bound
 * straight from the fields. Under field access, JAXB never calls the getters and setters here, so
 * they exist only for Java callers and cover just two of the five values.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The propOrder sets the marshalled order as Manufacturer, Model, FirmwareVersion, SerialNumber,
 * HardwareId; renaming a field means updating this list too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"manufacturer", "model", "firmwareVersion", "serialNumber", "hardwareId"})
@XmlRootElement(name = "GetDeviceInformationResponse")
public class GetDeviceInformationResponse {
    @XmlElement(name = "Manufacturer")
    protected String manufacturer;

    @XmlElement(name = "Model")
    protected String model;

    @XmlElement(name = "FirmwareVersion")
    protected String firmwareVersion;

    @XmlElement(name = "SerialNumber")
    protected String serialNumber;

    @XmlElement(name = "HardwareId")
    protected String hardwareId;

    // A plain field read with no default, so it returns null when no FirmwareVersion element was
    // unmarshalled.
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    // A direct assignment with no validation; a null value means no FirmwareVersion element is
    // written.
    public void setFirmwareVersion(String value) {
        this.firmwareVersion = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = value;
    }
}
