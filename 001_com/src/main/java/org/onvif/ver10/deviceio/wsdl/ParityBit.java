/*
 * Maps each serial parity mode to its exact XML token; JAXB marshals a constant by its
 * XmlEnumValue text, and value() returns that same text.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ParityBit")
@XmlEnum
public enum ParityBit {
    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("Even")
    EVEN("Even"),
    @XmlEnumValue("Odd")
    ODD("Odd"),
    @XmlEnumValue("Mark")
    MARK("Mark"),
    @XmlEnumValue("Space")
    SPACE("Space"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    ParityBit(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
