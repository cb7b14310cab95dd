/*
 * Lists wireless authentication and key management suites, None, Dot1X, PSK and Extended, each
 * constant tied to its XML string; value() gives it, such as "Dot1X" for DOT_1_X.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Dot11AuthAndMangementSuite")
@XmlEnum
public enum Dot11AuthAndMangementSuite {
    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("Dot1X")
    DOT_1_X("Dot1X"),
    @XmlEnumValue("PSK")
    PSK("PSK"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    Dot11AuthAndMangementSuite(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
