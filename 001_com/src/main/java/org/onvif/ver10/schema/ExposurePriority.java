/*
 * Lists the two exposure priorities, each constant bound to its XML string; value() returns it,
 * for example "LowNoise" for LOW_NOISE.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ExposurePriority")
@XmlEnum
public enum ExposurePriority {
    @XmlEnumValue("LowNoise")
    LOW_NOISE("LowNoise"),
    @XmlEnumValue("FrameRate")
    FRAME_RATE("FrameRate");

    private final String value;

    ExposurePriority(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
