package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response to a {@link SendReceiveSerialCommand} request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = "serialData")
@XmlRootElement(name = "SendReceiveSerialCommandResponse")
public class SendReceiveSerialCommandResponse {

    /**
     * Data received.
     */
    @XmlElement(name = "SerialData")
    protected SerialData serialData;

    /**
     * Get the data received.
     * 
     * @return The data received.
     */
    public SerialData getSerialData() {
        // Null when the response carried no SerialData element, because JAXB then leaves the field
        // unset.
        return serialData;
    }

    /**
     * Set the data received.
     * 
     * @param value The data received.
     */
    public void setSerialData(SerialData value) {
        // A null value makes marshalling omit the SerialData element.
        this.serialData = value;
    }

}
