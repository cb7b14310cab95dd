/*
 * Maps the NetworkProtocolType XML enumeration to Java; each constant keeps its exact XML literal,
 * returned by value(), such as "HTTPS" for HTTPS.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "NetworkProtocolType")
@XmlEnum
public enum NetworkProtocolType {
    @XmlEnumValue("HTTP")
    HTTP("HTTP"),
    @XmlEnumValue("RTSP")
    RTSP("RTSP"),
    @XmlEnumValue("HTTPS")
    HTTPS("HTTPS");

    private final String value;

    NetworkProtocolType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
