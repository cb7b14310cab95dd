/*
 * Wraps the IP address filter reply as a JAXB root element that holds one IPAddressFilter.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.IPAddressFilter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ipAddressFilter"})
@XmlRootElement(name = "GetIPAddressFilterResponse")
public class GetIPAddressFilterResponse {
    // The element name uses capital IP, unlike the field name, and only the annotation decides the
    // XML name.
    @XmlElement(name = "IPAddressFilter")
    protected IPAddressFilter ipAddressFilter;
}
