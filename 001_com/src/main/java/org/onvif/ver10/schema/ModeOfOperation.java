/*
 * Enumerates three operating modes; the Java constants are upper case, while @XmlEnumValue keeps
 * the mixed-case strings that appear in XML.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ModeOfOperation")
@XmlEnum
public enum ModeOfOperation {
    @XmlEnumValue("Idle")
    IDLE("Idle"),
    @XmlEnumValue("Active")
    ACTIVE("Active"),
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    ModeOfOperation(String v) {
        value = v;
    }

    /**
     * Returns the mixed-case XML string, for example "Idle" for IDLE, rather than the constant's
     * name.
     */
    public String value() {
        return value;
    }
}
