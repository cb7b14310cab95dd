/*
 * Describes a transport protocol that may be tunnelled through another Transport, nesting
 * recursively.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Transport", propOrder = {"protocol", "tunnel"})
public class Transport {
    // Marked required in the mapping; the enum literals are written as is, for example "RTSP".
    @XmlElement(name = "Protocol", required = true)
    protected TransportProtocol protocol;

    // A self-referencing element, so the chain of tunnels has no fixed depth.
    @XmlElement(name = "Tunnel")
    protected Transport tunnel;

    public void setProtocol(TransportProtocol value) {
        this.protocol = value;
    }
}
