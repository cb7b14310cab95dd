/*
 * Carries the hostname reply as a JAXB root element that wraps one HostnameInformation value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.HostnameInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"hostnameInformation"})
@XmlRootElement(name = "GetHostnameResponse")
public class GetHostnameResponse {
    // Field access binds this directly; it is null when the reply omits HostnameInformation.
    @XmlElement(name = "HostnameInformation")
    protected HostnameInformation hostnameInformation;
}
