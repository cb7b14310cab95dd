/*
 * Request body for a serial send-and-receive command, carrying the data to send, a timeout, an
 * expected response length and a delimiter, in the order that propOrder sets.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"serialData", "timeOut", "dataLength", "delimiter"})
@XmlRootElement(name = "SendReceiveSerialCommand")
public class SendReceiveSerialCommand {
    @XmlElement(name = "SerialData")
    protected SerialData serialData;

    @XmlElement(name = "TimeOut")
    protected Duration timeOut;

    // BigInteger holds an integer of any size from the XML without overflow.
    @XmlElement(name = "DataLength")
    protected BigInteger dataLength;

    @XmlElement(name = "Delimiter")
    protected String delimiter;
}
