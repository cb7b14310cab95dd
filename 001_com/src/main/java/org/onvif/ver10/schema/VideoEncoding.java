/*
 * Maps the three schema encoding literals to Java constants. value() returns the literal, which
 * for two constants differs from the constant name: MPEG_4 gives MPEG4 and H_264 gives H264.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VideoEncoding")
@XmlEnum
public enum VideoEncoding {
    @XmlEnumValue("MPEG4")
    MPEG_4("MPEG4"),
    @XmlEnumValue("H264")
    H_264("H264"),
    @XmlEnumValue("JPEG")
    JPEG("JPEG");

    private final String value;

    VideoEncoding(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
