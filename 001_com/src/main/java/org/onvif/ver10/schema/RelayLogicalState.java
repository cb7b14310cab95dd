/*
 * Binds the two relay logical states to lower-case XML strings.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RelayLogicalState")
@XmlEnum
public enum RelayLogicalState {
    @XmlEnumValue("active")
    ACTIVE("active"),
    @XmlEnumValue("inactive")
    INACTIVE("inactive");

    private final String value;

    RelayLogicalState(String v) {
        value = v;
    }

    /**
     * Returns the lower-case form: for example ACTIVE gives "active", not the "ACTIVE" of name().
     */
    public String value() {
        return value;
    }
}
