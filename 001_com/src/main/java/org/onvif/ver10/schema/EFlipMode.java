/*
 * Lists the flip modes OFF, ON and Extended, each constant bound to its XML string, which for OFF
 * and ON is uppercase.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "EFlipMode")
@XmlEnum
public enum EFlipMode {
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    EFlipMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
