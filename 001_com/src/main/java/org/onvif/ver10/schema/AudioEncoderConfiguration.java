/*
 * Audio encoder settings bound to XML through their fields, added on top of ConfigurationEntity.
 * Code fills them through the setters and reads the encoding and bitrate back through the getters.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

/**
 * The XML sequence comes from propOrder, not from declaration order, so Bitrate is written before
 * SampleRate even though its field is declared later.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfiguration", propOrder = {"encoding", "bitrate", "sampleRate", "multicast", "sessionTimeout"})
public class AudioEncoderConfiguration extends ConfigurationEntity {
    @XmlElement(name = "Encoding")
    protected AudioEncoding encoding;

    // This is a primitive int, so an unset rate is 0 and is still written, unlike the object
    // fields, which are omitted when null.
    @XmlElement(name = "SampleRate")
    protected int sampleRate;

    @XmlElement(name = "Bitrate")
    protected int bitrate;

    @XmlElement(name = "Multicast")
    protected MulticastConfiguration multicast;

    @XmlElement(name = "SessionTimeout")
    protected Duration sessionTimeout;

    public AudioEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(AudioEncoding value) {
        this.encoding = value;
    }

    public void setSampleRate(int value) {
        this.sampleRate = value;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int value) {
        this.bitrate = value;
    }

    public void setMulticast(MulticastConfiguration value) {
        this.multicast = value;
    }

    public void setSessionTimeout(Duration value) {
        this.sessionTimeout = value;
    }
}
