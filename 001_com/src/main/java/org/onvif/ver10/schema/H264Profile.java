/*
 * Binds the four H.264 profile names to constants. XML values must match the @XmlEnumValue strings
 * exactly, and value() returns that string for each constant.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "H264Profile")
@XmlEnum
public enum H264Profile {
    @XmlEnumValue("High")
    HIGH("High"),
    @XmlEnumValue("Baseline")
    BASELINE("Baseline"),
    @XmlEnumValue("Main")
    MAIN("Main"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    H264Profile(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
