/*
 * Maps the XML enumeration TransportProtocol onto Java constants. JAXB reads and writes each
 * @XmlEnumValue string, and value() returns that same string.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TransportProtocol")
@XmlEnum
public enum TransportProtocol {
    @XmlEnumValue("RtspUnicast")
    RTSP_UNICAST("RtspUnicast"),
    @XmlEnumValue("RtspMulticast")
    RTSP_MULTICAST("RtspMulticast"),
    /**
     * This wire string is all capitals, unlike the mixed-case strings of the other constants.
     */
    @XmlEnumValue("RTSP")
    RTSP("RTSP"),
    @XmlEnumValue("RtspOverHttp")
    RTSP_OVER_HTTP("RtspOverHttp");

    private final String value;

    TransportProtocol(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
