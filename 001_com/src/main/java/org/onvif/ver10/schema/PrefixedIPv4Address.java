/*
 * Pairs an IPv4 address string with a prefix length, marshalled as Address then PrefixLength.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrefixedIPv4Address", propOrder = {"address", "prefixLength"})
public class PrefixedIPv4Address {
    @XmlElement(name = "Address")
    protected String address;

    // A primitive int, so PrefixLength is always written, as 0 if never set.
    @XmlElement(name = "PrefixLength")
    protected int prefixLength;

    public String getAddress() {
        return address;
    }

    // Stores the string as given, with no format check; a null address leaves the element out.
    public void setAddress(String value) {
        this.address = value;
    }

    public void setPrefixLength(int value) {
        this.prefixLength = value;
    }
}
