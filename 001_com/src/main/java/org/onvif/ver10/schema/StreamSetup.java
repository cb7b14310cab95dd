/*
 * Describes a stream request as a StreamType plus a Transport, followed by any extra elements, in
 * that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSetup", propOrder = {"stream", "transport", "any"})
public class StreamSetup {
    // Marked required in the mapping; the enum writes RTP_UNICAST as "RTP-Unicast".
    @XmlElement(name = "Stream", required = true)
    protected StreamType stream;

    // Required as well; a Transport can nest further Transport tunnels.
    @XmlElement(name = "Transport", required = true)
    protected Transport transport;

    // Catches trailing elements after Transport, binding known ones as objects and others as DOM
    // elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setStream(StreamType value) {
        this.stream = value;
    }

    public void setTransport(Transport value) {
        this.transport = value;
    }
}
