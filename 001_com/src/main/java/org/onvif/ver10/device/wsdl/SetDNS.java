/*
 * Binds the SetDNS request element. It holds a FromDHCP flag, then zero or more SearchDomain
 * strings, then zero or more DNSManual addresses, always in that element order. Only fromDHCP has
 * a setter here.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.IPAddress;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"fromDHCP", "searchDomain", "dnsManual"})
@XmlRootElement(name = "SetDNS")
public class SetDNS {
    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    @XmlElement(name = "SearchDomain")
    protected List<String> searchDomain;

    @XmlElement(name = "DNSManual")
    protected List<IPAddress> dnsManual;

    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }
}
