/*
 * Binds the SetVideoEncoderConfiguration root element, a request carrying one
 * VideoEncoder2Configuration, through JAXB field access and an anonymous type.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.VideoEncoder2Configuration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configuration"})
@XmlRootElement(name = "SetVideoEncoderConfiguration")
public class SetVideoEncoderConfiguration {
    // Filled from the single Configuration child element. It stays null and is omitted when that
    // element is absent.
    @XmlElement(name = "Configuration")
    protected VideoEncoder2Configuration configuration;
}
