/*
 * Carries the network-interfaces reply as a JAXB root element whose one list holds every
 * NetworkInterface returned.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.NetworkInterface;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"networkInterfaces"})
@XmlRootElement(name = "GetNetworkInterfacesResponse")
public class GetNetworkInterfacesResponse {
    // Each entry becomes one repeated NetworkInterfaces element, plural name included, in list
    // order.
    @XmlElement(name = "NetworkInterfaces")
    protected List<NetworkInterface> networkInterfaces;
}
