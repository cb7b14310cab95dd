/*
 * Maps the OFF and ON literals to constants of the same name; value() returns the literal that
 * @XmlEnumValue binds.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "WideDynamicMode")
@XmlEnum
public enum WideDynamicMode {
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON");

    private final String value;

    WideDynamicMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
