/*
 * Maps the GetSerialPortConfigurationResponse root element, whose optional SerialPortConfiguration
 * child JAXB binds directly to a field.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"serialPortConfiguration"})
@XmlRootElement(name = "GetSerialPortConfigurationResponse")
public class GetSerialPortConfigurationResponse {
    // The type resolves from this same package; with no accessor, only JAXB, subclasses or code in
    // this package reach the field.
    @XmlElement(name = "SerialPortConfiguration")
    protected SerialPortConfiguration serialPortConfiguration;
}
