/*
 * Pairs an IPType with an IPv4 address string, with Type written first.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IPAddress", propOrder = {"type", "iPv4Address"})
public class IPAddress {
    @XmlElement(name = "Type")
    protected IPType type;

    @XmlElement(name = "IPv4Address")
    protected String iPv4Address;

    public void setType(IPType value) {
        this.type = value;
    }

    // The address is stored as given; nothing here checks its form or that it agrees with the
    // type.
    public void setIPv4Address(String value) {
        this.iPv4Address = value;
    }
}
