/*
 * Lists six recording states, each bound by @XmlEnumValue to its capitalised XML string.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RecordingStatus")
@XmlEnum
public enum RecordingStatus {
    @XmlEnumValue("Stopped")
    STOPPED("Stopped"),
    @XmlEnumValue("Initiated")
    INITIATED("Initiated"),
    @XmlEnumValue("Recording")
    RECORDING("Recording"),
    @XmlEnumValue("Removing")
    REMOVING("Removing"),
    @XmlEnumValue("Removed")
    REMOVED("Removed"),
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    RecordingStatus(String v) {
        value = v;
    }

    /**
     * Returns that string, for example REMOVING gives "Removing". It must stay equal to the
     * annotation, so that callers see what the XML holds.
     */
    public String value() {
        return value;
    }
}
