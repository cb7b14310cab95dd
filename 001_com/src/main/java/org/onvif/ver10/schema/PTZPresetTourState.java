/*
 * Lists the four preset tour states, and each constant is tied by @XmlEnumValue to its XML string.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PTZPresetTourState")
@XmlEnum
public enum PTZPresetTourState {
    @XmlEnumValue("Idle")
    IDLE("Idle"),
    @XmlEnumValue("Touring")
    TOURING("Touring"),
    @XmlEnumValue("Paused")
    PAUSED("Paused"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    PTZPresetTourState(String v) {
        value = v;
    }

    /**
     * Returns the XML spelling, for example TOURING gives "Touring", so the constructor argument
     * must match the annotation.
     */
    public String value() {
        return value;
    }
}
