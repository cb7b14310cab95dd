/*
 * Lists the two idle states of a digital input, each constant holding the lowercase string "open"
 * or "closed" that JAXB reads and writes.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DigitalIdleState")
@XmlEnum
public enum DigitalIdleState {
    @XmlEnumValue("open")
    OPEN("open"),
    @XmlEnumValue("closed")
    CLOSED("closed");

    private final String value;

    DigitalIdleState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
