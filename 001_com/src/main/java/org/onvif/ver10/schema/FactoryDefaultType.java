/*
 * Binds the XML strings Hard and Soft to the constants HARD and SOFT, and value() returns the same
 * string that @XmlEnumValue declares for each.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "FactoryDefaultType")
@XmlEnum
public enum FactoryDefaultType {
    @XmlEnumValue("Hard")
    HARD("Hard"),
    @XmlEnumValue("Soft")
    SOFT("Soft");

    private final String value;

    FactoryDefaultType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
