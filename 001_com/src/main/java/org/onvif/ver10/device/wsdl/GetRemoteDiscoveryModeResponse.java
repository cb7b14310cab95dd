/*
 * Wraps the remote discovery mode reply as a JAXB root element, reusing the same DiscoveryMode
 * type as the local discovery reply.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.DiscoveryMode;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"remoteDiscoveryMode"})
@XmlRootElement(name = "GetRemoteDiscoveryModeResponse")
public class GetRemoteDiscoveryModeResponse {
    // Bound under the element name RemoteDiscoveryMode, which is what sets it apart from the local
    // DiscoveryMode reply.
    @XmlElement(name = "RemoteDiscoveryMode")
    protected DiscoveryMode remoteDiscoveryMode;
}
