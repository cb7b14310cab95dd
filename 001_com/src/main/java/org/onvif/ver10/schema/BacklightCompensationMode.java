/*
 * Binds the XML strings OFF and ON to constants of the same name; value() gives back the string
 * used on the wire.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "BacklightCompensationMode")
@XmlEnum
public enum BacklightCompensationMode {
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON");

    private final String value;

    BacklightCompensationMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
