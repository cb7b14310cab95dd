/*
 * Root request element carrying a serial port configuration and a flag for forcing persistence,
 * written in that order.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"serialPortConfiguration", "forcePersistance"})
@XmlRootElement(name = "SetSerialPortConfiguration")
public class SetSerialPortConfiguration {
    @XmlElement(name = "SerialPortConfiguration")
    protected SerialPortConfiguration serialPortConfiguration;

    // Being a primitive boolean, it is always written and is false when never set.
    @XmlElement(name = "ForcePersistance")
    protected boolean forcePersistance;
}
