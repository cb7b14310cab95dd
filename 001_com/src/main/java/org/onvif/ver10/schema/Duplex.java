/*
 * Lists the two link duplex settings, each constant bound to its XML string; value() returns
 * "Full" or "Half".
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Duplex")
@XmlEnum
public enum Duplex {
    @XmlEnumValue("Full")
    FULL("Full"),
    @XmlEnumValue("Half")
    HALF("Half");

    private final String value;

    Duplex(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
