/*
 * Wraps the default-gateway reply as a JAXB root element that holds one NetworkGateway value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.NetworkGateway;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"networkGateway"})
@XmlRootElement(name = "GetNetworkDefaultGatewayResponse")
public class GetNetworkDefaultGatewayResponse {
    // The element is named NetworkGateway, not after the operation, and it stays null when it is
    // absent.
    @XmlElement(name = "NetworkGateway")
    protected NetworkGateway networkGateway;
}
