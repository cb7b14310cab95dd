/*
 * Extends a profile with optional audio output and decoder configurations plus open content.
 * propOrder writes the any elements first, then AudioOutputConfiguration, then
 * AudioDecoderConfiguration.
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
@XmlType(name = "ProfileExtension", propOrder = {"any", "audioOutputConfiguration", "audioDecoderConfiguration"})
public class ProfileExtension {
    @XmlElement(name = "AudioOutputConfiguration")
    protected AudioOutputConfiguration audioOutputConfiguration;

    @XmlElement(name = "AudioDecoderConfiguration")
    protected AudioDecoderConfiguration audioDecoderConfiguration;

    // Receives the child elements that the two named fields do not claim, as bound objects for
    // known root elements and as DOM elements otherwise.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setAudioOutputConfiguration(AudioOutputConfiguration value) {
        this.audioOutputConfiguration = value;
    }

    public void setAudioDecoderConfiguration(AudioDecoderConfiguration value) {
        this.audioDecoderConfiguration = value;
    }

    // Lazily created, and callers add items to the live list.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
