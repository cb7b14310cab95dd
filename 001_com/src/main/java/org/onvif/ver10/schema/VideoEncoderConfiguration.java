/*
 * Holds one video encoder configuration as a JAXB bean that extends ConfigurationEntity and binds
 * by field. The getters and setters serve Java callers only and play no part in the XML mapping.
 * Marshalling writes the superclass content first, then Encoding, Resolution, Quality,
 * RateControl, MPEG4, H264, Multicast and SessionTimeout in propOrder sequence, not in field
 * declaration order. Object-typed fields left null are omitted, while quality is a primitive and
 * is always written.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderConfiguration", propOrder = {"encoding", "resolution", "quality", "rateControl", "mpeg4", "h264", "multicast", "sessionTimeout"})
public class VideoEncoderConfiguration extends ConfigurationEntity {
    @XmlElement(name = "H264")
    protected H264Configuration h264;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Configuration mpeg4;

    // Defaults to 0 when no Quality element is read and no setter is called, and that default
    // cannot be told apart from an explicit 0.
    @XmlElement(name = "Quality")
    protected int quality;

    @XmlElement(name = "RateControl")
    protected VideoRateControl rateControl;

    @XmlElement(name = "Multicast")
    protected MulticastConfiguration multicast;

    // Holds an xs:duration value such as PT60S; setSessionTimeout stores the reference it is
    // given.
    @XmlElement(name = "SessionTimeout")
    protected Duration sessionTimeout;

    @XmlElement(name = "Encoding")
    protected VideoEncoding encoding;

    @XmlElement(name = "Resolution")
    protected VideoResolution resolution;

    public H264Configuration getH264() {
        return h264;
    }

    public void setH264(H264Configuration value) {
        this.h264 = value;
    }

    // Returns the field itself, so changes made through the returned object show up in this
    // configuration and in later marshalling.
    public Mpeg4Configuration getMPEG4() {
        return mpeg4;
    }

    public void setMPEG4(Mpeg4Configuration value) {
        this.mpeg4 = value;
    }

    public void setQuality(int value) {
        this.quality = value;
    }

    public void setRateControl(VideoRateControl value) {
        this.rateControl = value;
    }

    public void setMulticast(MulticastConfiguration value) {
        this.multicast = value;
    }

    public void setSessionTimeout(Duration value) {
        this.sessionTimeout = value;
    }

    public VideoEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(VideoEncoding value) {
        this.encoding = value;
    }

    public void setResolution(VideoResolution value) {
        this.resolution = value;
    }
}
