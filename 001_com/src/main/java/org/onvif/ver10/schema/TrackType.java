/*
 * Maps the four TrackType values to their mixed-case XML literals, including an Extended value.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TrackType")
@XmlEnum
public enum TrackType {
    @XmlEnumValue("Video")
    VIDEO("Video"),
    @XmlEnumValue("Audio")
    AUDIO("Audio"),
    @XmlEnumValue("Metadata")
    METADATA("Metadata"),
    /**
     * EXTENDED is an ordinary constant with the literal "Extended", not a catch-all for unknown
     * track types.
     */
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    /**
     * Keeps the literal so value() returns the exact XML text, for example "Video" for VIDEO.
     */
    TrackType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
