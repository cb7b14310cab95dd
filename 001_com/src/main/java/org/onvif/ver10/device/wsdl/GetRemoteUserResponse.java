/*
 * Carries the remote-user reply as a JAXB root element that wraps one RemoteUser value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RemoteUser;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"remoteUser"})
@XmlRootElement(name = "GetRemoteUserResponse")
public class GetRemoteUserResponse {
    // Null when the reply contains no RemoteUser element.
    @XmlElement(name = "RemoteUser")
    protected RemoteUser remoteUser;
}
