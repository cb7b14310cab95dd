/*
 * Enumerates the four transport protocols, with each XML literal equal to its constant name.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TransportProtocol")
@XmlEnum
public enum TransportProtocol {
    @XmlEnumValue("UDP")
    UDP("UDP"),
    @XmlEnumValue("TCP")
    TCP("TCP"),
    @XmlEnumValue("RTSP")
    RTSP("RTSP"),
    @XmlEnumValue("HTTP")
    HTTP("HTTP");

    private final String value;

    /**
     * Keeps the literal text for value(), which returns "UDP" for UDP.
     */
    TransportProtocol(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
