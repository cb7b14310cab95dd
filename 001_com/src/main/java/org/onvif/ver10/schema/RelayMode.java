/*
 * Maps the two relay modes to capitalised XML strings.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RelayMode")
@XmlEnum
public enum RelayMode {
    @XmlEnumValue("Monostable")
    MONOSTABLE("Monostable"),
    @XmlEnumValue("Bistable")
    BISTABLE("Bistable");

    private final String value;

    RelayMode(String v) {
        value = v;
    }

    /**
     * Returns the XML spelling: for example MONOSTABLE gives "Monostable", differing from name().
     */
    public String value() {
        return value;
    }
}
