/*
 * Carries the zero-configuration reply as a JAXB root element that wraps one
 * NetworkZeroConfiguration value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.NetworkZeroConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"zeroConfiguration"})
@XmlRootElement(name = "GetZeroConfigurationResponse")
public class GetZeroConfigurationResponse {
    // The element is named ZeroConfiguration, not after the field's type, and the field is null
    // when that element is absent.
    @XmlElement(name = "ZeroConfiguration")
    protected NetworkZeroConfiguration zeroConfiguration;
}
