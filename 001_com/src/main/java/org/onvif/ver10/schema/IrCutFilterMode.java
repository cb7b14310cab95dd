/*
 * Enumerates the three IR cut filter modes, and @XmlEnumValue ties each constant to the exact
 * string used in XML.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "IrCutFilterMode")
@XmlEnum
public enum IrCutFilterMode {
    @XmlEnumValue("ON")
    ON("ON"),
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("AUTO")
    AUTO("AUTO");

    private final String value;

    IrCutFilterMode(String v) {
        value = v;
    }

    /**
     * Returns the XML string given to the constructor, which for every constant here equals the
     * constant's own name.
     */
    public String value() {
        return value;
    }
}
