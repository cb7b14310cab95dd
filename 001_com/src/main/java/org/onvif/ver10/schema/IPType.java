/*
 * Binds the strings IPv4 and IPv6 to I_PV_4 and I_PV_6. value() gives back the exact XML string
 * for each constant.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "IPType")
@XmlEnum
public enum IPType {
    @XmlEnumValue("IPv4")
    I_PV_4("IPv4"),
    @XmlEnumValue("IPv6")
    I_PV_6("IPv6");

    private final String value;

    IPType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
