/*
 * Enumerates the two MPEG-4 profiles, SP and ASP, each bound through @XmlEnumValue to the same XML
 * string.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Mpeg4Profile")
@XmlEnum
public enum Mpeg4Profile {
    @XmlEnumValue("SP")
    SP("SP"),
    @XmlEnumValue("ASP")
    ASP("ASP");

    private final String value;

    Mpeg4Profile(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
