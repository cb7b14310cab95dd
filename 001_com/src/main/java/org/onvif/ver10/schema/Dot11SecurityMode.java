/*
 * Lists wireless security modes, None, WEP, PSK, Dot1X and Extended, each constant bound to its
 * XML string; value() returns it, for example "Dot1X" for DOT_1_X.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Dot11SecurityMode")
@XmlEnum
public enum Dot11SecurityMode {
    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("WEP")
    WEP("WEP"),
    @XmlEnumValue("PSK")
    PSK("PSK"),
    @XmlEnumValue("Dot1X")
    DOT_1_X("Dot1X"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    Dot11SecurityMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
