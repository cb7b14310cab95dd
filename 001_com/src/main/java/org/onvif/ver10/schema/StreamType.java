/*
 * Maps the two RTP stream kinds to their hyphenated XML literals.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "StreamType")
@XmlEnum
public enum StreamType {
    /**
     * Java identifiers cannot contain a hyphen, so the underscore constant maps explicitly to
     * "RTP-Unicast".
     */
    @XmlEnumValue("RTP-Unicast")
    RTP_UNICAST("RTP-Unicast"),
    @XmlEnumValue("RTP-Multicast")
    RTP_MULTICAST("RTP-Multicast");

    private final String value;

    StreamType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
