/*
 * Top-level capability set grouping the device, events, media and extension parts. Each part is
 * optional, is written only once it has been set through its setter, and is bound by field.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Children are always written in the fixed order Device, Events, Media, Extension, regardless of
 * the order in which the setters were called.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = {"device", "events", "media", "extension"})
public class Capabilities {
    @XmlElement(name = "Device")
    protected DeviceCapabilities device;

    @XmlElement(name = "Events")
    protected EventCapabilities events;

    @XmlElement(name = "Media")
    protected MediaCapabilities media;

    @XmlElement(name = "Extension")
    protected CapabilitiesExtension extension;

    public void setDevice(DeviceCapabilities value) {
        this.device = value;
    }

    public void setEvents(EventCapabilities value) {
        this.events = value;
    }

    public void setMedia(MediaCapabilities value) {
        this.media = value;
    }

    public void setExtension(CapabilitiesExtension value) {
        this.extension = value;
    }
}
