/*
 * Holds extension content for encoder options, marshalled as the open wildcard elements first and
 * then MPEG4 and H264, following propOrder.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderOptionsExtension", propOrder = {"any", "mpeg4", "h264"})
public class VideoEncoderOptionsExtension {
    @XmlElement(name = "H264")
    protected H264Options2 h264;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Options2 mpeg4;

    // With lax set, a wildcard element whose name matches a known root element is unmarshalled
    // into that class, and any other element is kept as a DOM element.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setH264(H264Options2 value) {
        this.h264 = value;
    }

    public void setMPEG4(Mpeg4Options2 value) {
        this.mpeg4 = value;
    }

    // Creates the list on first call and returns the live list, so callers add entries to it
    // directly; there is no setter.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
