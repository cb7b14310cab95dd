/*
 * Binds a media profile: token and fixed become XML attributes, while the other fields become
 * child elements. The elements are written in propOrder sequence, Name first and Extension last,
 * whatever order the fields are declared in. Each setter stores the reference it receives and each
 * getter returns that same reference, so changes made to a returned configuration object appear in
 * this profile and in its marshalled XML.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile", propOrder = {"name", "videoSourceConfiguration", "audioSourceConfiguration", "videoEncoderConfiguration", "audioEncoderConfiguration", "ptzConfiguration", "extension"})
public class Profile {
    // Null configurations, like every other null element here, are left out of the XML rather than
    // written empty.
    @XmlElement(name = "VideoSourceConfiguration")
    protected VideoSourceConfiguration videoSourceConfiguration;

    @XmlElement(name = "VideoEncoderConfiguration")
    protected VideoEncoderConfiguration videoEncoderConfiguration;

    // An attribute, which is why propOrder does not list token.
    @XmlAttribute(name = "token")
    protected String token;

    // Name is the only member marked required in the mapping, and setName applies no check of its
    // own.
    @XmlElement(name = "Name", required = true)
    protected String name;

    // A Boolean wrapper rather than a primitive, so a null value omits the fixed attribute
    // entirely.
    @XmlAttribute(name = "fixed")
    protected Boolean fixed;

    @XmlElement(name = "PTZConfiguration")
    protected PTZConfiguration ptzConfiguration;

    @XmlElement(name = "AudioSourceConfiguration")
    protected AudioSourceConfiguration audioSourceConfiguration;

    @XmlElement(name = "AudioEncoderConfiguration")
    protected AudioEncoderConfiguration audioEncoderConfiguration;

    // Carries the audio output and decoder configurations plus open content through
    // ProfileExtension.
    @XmlElement(name = "Extension")
    protected ProfileExtension extension;

    public VideoSourceConfiguration getVideoSourceConfiguration() {
        return videoSourceConfiguration;
    }

    public void setVideoSourceConfiguration(VideoSourceConfiguration value) {
        this.videoSourceConfiguration = value;
    }

    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return videoEncoderConfiguration;
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration value) {
        this.videoEncoderConfiguration = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setFixed(Boolean value) {
        this.fixed = value;
    }

    public void setPTZConfiguration(PTZConfiguration value) {
        this.ptzConfiguration = value;
    }

    public void setAudioSourceConfiguration(AudioSourceConfiguration value) {
        this.audioSourceConfiguration = value;
    }

    public void setAudioEncoderConfiguration(AudioEncoderConfiguration value) {
        this.audioEncoderConfiguration = value;
    }

    public void setExtension(ProfileExtension value) {
        this.extension = value;
    }
}
