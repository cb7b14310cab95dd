/*
 * Holds three integer rate limits as a field-bound JAXB bean with setters only. Marshalling writes
 * FrameRateLimit, EncodingInterval, then BitrateLimit per propOrder. All three are primitives, so
 * each is always written, and each reads 0 if it was never set or was absent on input.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoRateControl", propOrder = {"frameRateLimit", "encodingInterval", "bitrateLimit"})
public class VideoRateControl {
    @XmlElement(name = "BitrateLimit")
    protected int bitrateLimit;

    @XmlElement(name = "FrameRateLimit")
    protected int frameRateLimit;

    @XmlElement(name = "EncodingInterval")
    protected int encodingInterval;

    public void setBitrateLimit(int value) {
        this.bitrateLimit = value;
    }

    public void setFrameRateLimit(int value) {
        this.frameRateLimit = value;
    }

    public void setEncodingInterval(int value) {
        this.encodingInterval = value;
    }
}
