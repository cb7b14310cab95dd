/*
 * Holds a device's media capabilities for JAXB: a service address, a streaming capabilities block
 * and an optional extension, which propOrder writes in that order and which plain setters fill.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaCapabilities", propOrder = {"xAddr", "streamingCapabilities", "extension"})
public class MediaCapabilities {
    // XAddr is kept as a plain string, and nothing here parses it or checks it as a URI.
    @XmlElement(name = "XAddr")
    protected String xAddr;

    @XmlElement(name = "StreamingCapabilities")
    protected RealTimeStreamingCapabilities streamingCapabilities;

    @XmlElement(name = "Extension")
    protected MediaCapabilitiesExtension extension;

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public void setStreamingCapabilities(RealTimeStreamingCapabilities value) {
        this.streamingCapabilities = value;
    }

    public void setExtension(MediaCapabilitiesExtension value) {
        this.extension = value;
    }
}
