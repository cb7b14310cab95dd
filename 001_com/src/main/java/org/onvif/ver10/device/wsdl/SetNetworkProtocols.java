/*
 * Binds the SetNetworkProtocols request element. The networkProtocols list gets one
 * NetworkProtocol per NetworkProtocols child, in document order.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.NetworkProtocol;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"networkProtocols"})
@XmlRootElement(name = "SetNetworkProtocols")
public class SetNetworkProtocols {
    @XmlElement(name = "NetworkProtocols")
    protected List<NetworkProtocol> networkProtocols;
}
