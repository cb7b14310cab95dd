/*
 * Enumerates the IDLE, MOVING and UNKNOWN movement states, each bound through @XmlEnumValue to an
 * identical XML string.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "MoveStatus")
@XmlEnum
public enum MoveStatus {
    @XmlEnumValue("IDLE")
    IDLE("IDLE"),
    @XmlEnumValue("MOVING")
    MOVING("MOVING"),
    @XmlEnumValue("UNKNOWN")
    UNKNOWN("UNKNOWN");

    private final String value;

    MoveStatus(String v) {
        value = v;
    }

    /**
     * Returns the XML string for the constant, which here matches its name exactly.
     */
    public String value() {
        return value;
    }
}
