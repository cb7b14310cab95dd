/*
 * Maps IO service capabilities: an XAddr string and five counts of video, audio and relay
 * endpoints; propOrder writes video sources and outputs before the audio ones, unlike the field
 * order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceIOCapabilities", propOrder = {"xAddr", "videoSources", "videoOutputs", "audioSources", "audioOutputs", "relayOutputs"})
public class DeviceIOCapabilities {
    @XmlElement(name = "XAddr")
    protected String xAddr;

    // Each count is a primitive int, so it is always written and an absent element reads as 0.
    @XmlElement(name = "VideoSources")
    protected int videoSources;

    @XmlElement(name = "AudioSources")
    protected int audioSources;

    @XmlElement(name = "VideoOutputs")
    protected int videoOutputs;

    @XmlElement(name = "AudioOutputs")
    protected int audioOutputs;

    @XmlElement(name = "RelayOutputs")
    protected int relayOutputs;

    // Setters store each value as given; a negative count is not rejected.
    public void setXAddr(String value) {
        this.xAddr = value;
    }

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
