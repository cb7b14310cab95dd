/*
 * Binds the NetworkInterfaceInfo type; propOrder, not field order, sets the output order Name,
 * HwAddress, MTU.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterfaceInfo", propOrder = {"name", "hwAddress", "mtu"})
public class NetworkInterfaceInfo {
    @XmlElement(name = "HwAddress")
    protected String hwAddress;

    // Boxed Integer, so a null MTU leaves the element out instead of writing 0.
    @XmlElement(name = "MTU")
    protected Integer mtu;

    @XmlElement(name = "Name")
    protected String name;

    public void setHwAddress(String value) {
        this.hwAddress = value;
    }

    public void setMTU(Integer value) {
        this.mtu = value;
    }

    // Name is the only value that can be read back; the other two fields only have setters.
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
