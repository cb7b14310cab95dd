/*
 * JAXB binding for a capabilities element with optional Network, Security and System children.
 * JAXB writes them in that order because of propOrder and binds the fields directly because access
 * is by field. Each setter only stores the given reference.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceServiceCapabilities", propOrder = {"network", "security", "system"})
public class DeviceServiceCapabilities {
    // Null when unset, and JAXB leaves a null field out of the XML, as it does for security and
    // system.
    @XmlElement(name = "Network")
    protected NetworkCapabilities network;

    @XmlElement(name = "Security")
    protected SecurityCapabilities security;

    @XmlElement(name = "System")
    protected SystemCapabilities system;

    public void setNetwork(NetworkCapabilities value) {
        this.network = value;
    }

    public void setSecurity(SecurityCapabilities value) {
        this.security = value;
    }

    public void setSystem(SystemCapabilities value) {
        this.system = value;
    }
}
