/*
 * Binds the SetNetworkInterfaces request element. An InterfaceToken string comes first, then a
 * NetworkInterface child bound to NetworkInterfaceSetConfiguration, as propOrder fixes.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.NetworkInterfaceSetConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"interfaceToken", "networkInterface"})
@XmlRootElement(name = "SetNetworkInterfaces")
public class SetNetworkInterfaces {
    @XmlElement(name = "InterfaceToken")
    protected String interfaceToken;

    @XmlElement(name = "NetworkInterface")
    protected NetworkInterfaceSetConfiguration networkInterface;
}
