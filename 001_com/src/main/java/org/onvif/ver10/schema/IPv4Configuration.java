/*
 * Holds a DHCP flag and a FromDHCP prefixed address. propOrder writes FromDHCP before DHCP, the
 * reverse of the field order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IPv4Configuration", propOrder = {"fromDHCP", "dhcp"})
public class IPv4Configuration {
    // As a primitive boolean, this is always written, as false when never set.
    @XmlElement(name = "DHCP")
    protected boolean dhcp;

    @XmlElement(name = "FromDHCP")
    protected PrefixedIPv4Address fromDHCP;

    public void setDHCP(boolean value) {
        this.dhcp = value;
    }

    public void setFromDHCP(PrefixedIPv4Address value) {
        this.fromDHCP = value;
    }
}
