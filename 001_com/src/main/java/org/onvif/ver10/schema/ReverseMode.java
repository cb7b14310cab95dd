/*
 * Maps the ReverseMode XML enumeration onto Java constants, each carrying the exact text JAXB
 * reads and writes for it.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ReverseMode")
@XmlEnum
public enum ReverseMode {
    @XmlEnumValue("OFF")
    OFF("OFF"),
    @XmlEnumValue("ON")
    ON("ON"),
    @XmlEnumValue("AUTO")
    AUTO("AUTO"),
    /**
     * The constant name is upper case, but the XML text stays mixed case, so only "Extended"
     * matches on unmarshalling.
     */
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    ReverseMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
