/*
 * Binds the SetNTP request element. It holds a FromDHCP flag followed by zero or more NTPManual
 * hosts bound to NetworkHost, always in that order. Only the flag has a setter.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.NetworkHost;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"fromDHCP", "ntpManual"})
@XmlRootElement(name = "SetNTP")
public class SetNTP {
    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    @XmlElement(name = "NTPManual")
    protected List<NetworkHost> ntpManual;

    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }
}
