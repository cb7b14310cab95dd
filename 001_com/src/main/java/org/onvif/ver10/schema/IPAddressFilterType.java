/*
 * Binds the strings Allow and Deny to ALLOW and DENY. Matching is exact, and value() returns the
 * XML string for each constant.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "IPAddressFilterType")
@XmlEnum
public enum IPAddressFilterType {
    @XmlEnumValue("Allow")
    ALLOW("Allow"),
    @XmlEnumValue("Deny")
    DENY("Deny");

    private final String value;

    IPAddressFilterType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
