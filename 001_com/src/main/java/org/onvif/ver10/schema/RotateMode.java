/*
 * Enumerates the three RotateMode values, each tied to the identical text used in XML.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RotateMode")
@XmlEnum
public enum RotateMode {
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON"),
    @XmlEnumValue("AUTO")
    AUTO("AUTO");

    private final String value;

    RotateMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
