/*
 * Extends DeviceEntity with a resolution and a frame rate, written after the inherited content as
 * Framerate then Resolution. framerate is a primitive float, so it is always written and reads 0.0
 * when unset; a null resolution is omitted.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSource", propOrder = {"framerate", "resolution"})
public class VideoSource extends DeviceEntity {
    @XmlElement(name = "Resolution")
    protected VideoResolution resolution;

    @XmlElement(name = "Framerate")
    protected float framerate;

    public void setResolution(VideoResolution value) {
        this.resolution = value;
    }

    public void setFramerate(float value) {
        this.framerate = value;
    }
}
