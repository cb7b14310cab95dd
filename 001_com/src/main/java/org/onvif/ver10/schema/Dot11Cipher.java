/*
 * Lists wireless cipher choices, CCMP, TKIP, Any and Extended, each constant carrying its exact
 * XML string; value() returns it, such as "Any" for ANY.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Dot11Cipher")
@XmlEnum
public enum Dot11Cipher {
    @XmlEnumValue("CCMP")
    CCMP("CCMP"),
    @XmlEnumValue("TKIP")
    TKIP("TKIP"),
    @XmlEnumValue("Any")
    ANY("Any"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    Dot11Cipher(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
