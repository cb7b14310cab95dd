/*
 * Maps the OSDType enumeration; constants are upper case while value() returns the XML literal, so
 * TEXT gives "Text".
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "OSDType")
@XmlEnum
public enum OSDType {
    @XmlEnumValue("Text")
    TEXT("Text"),
    @XmlEnumValue("Image")
    IMAGE("Image"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    OSDType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
