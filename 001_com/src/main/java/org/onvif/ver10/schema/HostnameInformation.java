/*
 * Holds a FromDHCP flag and a host name, written in that order. FromDHCP is a primitive boolean,
 * so it is always written, as false when never set. A null Name is omitted.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostnameInformation", propOrder = {"fromDHCP", "name"})
public class HostnameInformation {
    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    @XmlElement(name = "Name")
    protected String name;

    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
