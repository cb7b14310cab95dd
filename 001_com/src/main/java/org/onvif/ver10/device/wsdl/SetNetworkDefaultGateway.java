/*
 * Binds the SetNetworkDefaultGateway request element. It holds two string lists, with all
 * IPv4Address children written before all IPv6Address children.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"iPv4Address", "iPv6Address"})
@XmlRootElement(name = "SetNetworkDefaultGateway")
public class SetNetworkDefaultGateway {
    @XmlElement(name = "IPv4Address")
    protected List<String> iPv4Address;

    @XmlElement(name = "IPv6Address")
    protected List<String> iPv6Address;
}
