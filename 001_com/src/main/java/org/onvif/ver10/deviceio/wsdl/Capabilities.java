/*
 * Service capability record with five integer XML attributes named for video and audio sources and
 * outputs and relay outputs. Each has a setter only; as primitives they are always marshalled, and
 * any attribute absent on input unmarshals as 0.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {
    /**
     * The attribute name, not the field name, is what appears in the XML, so the two may differ
     * without harm.
     */
    @XmlAttribute(name = "VideoSources")
    protected int videoSources;

    @XmlAttribute(name = "AudioSources")
    protected int audioSources;

    @XmlAttribute(name = "VideoOutputs")
    protected int videoOutputs;

    @XmlAttribute(name = "AudioOutputs")
    protected int audioOutputs;

    @XmlAttribute(name = "RelayOutputs")
    protected int relayOutputs;

    public void setVideoSources(int value) {
        this.videoSources = value;
    }

    public void setAudioSources(int value) {
        this.audioSources = value;
    }

    public void setVideoOutputs(int value) {
        this.videoOutputs = value;
    }

    public void setAudioOutputs(int value) {
        this.audioOutputs = value;
    }

    public void setRelayOutputs(int value) {
        this.relayOutputs = value;
    }
}
